package com.example.mathiasfabric.client;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;

/**
 * Emitter markers for Editing and Delete modes. Until it is written, nothing is drawn or hovered.
 */
public final class SmokeEmitterEditOverlay {
    private SmokeEmitterEditOverlay() {
    }

    public static void render(WorldRenderContext context) {}
    public static boolean hasHoveredEditableEmitter() { return false; }
    public static ChimneySmokeEmitters.Emitter pickEditableEmitter() { return null; }
    public static boolean canEditEmitter(ChimneySmokeEmitters.Emitter emitter) { return false; }
}
