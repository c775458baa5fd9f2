package com.example.mathiasfabric.client;

import net.minecraft.class_332;

/**
 * Tool layer over the smoke builder. With smoke as the only tool, it just forwards right clicks
 * and HUD drawing.
 */
public final class MathiasBuilderState {
    private MathiasBuilderState() {
    }

    public static String activeToolLabel() {
        return "Smoke";
    }

    public static void cycleTool() {
        // Smoke is the only builder tool, so there is nothing to cycle.
    }

    public static boolean isSmoke() {
        return true;
    }

    public static boolean handleRightClick() {
        // Reopening the live editor takes precedence over the builder's own right-click action.
        if (BuilderLiveEditState.handleRightClickToReopenEditor()) {
            return true;
        }
        return ChimneySmokeBuilder.handleRightClick();
    }

    public static void renderHud(class_332 context) {
        ChimneySmokeBuilder.renderHud(context);
    }
}
