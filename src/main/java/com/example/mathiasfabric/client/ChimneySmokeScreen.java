/*
 * Builds and draws the client settings screen for chimney smoke rendering and emitter building.
 * Every widget is recreated by rebuild, which picks one of five views from the helpOpen,
 * adaptiveOpen and horizonOpen flags and from the server permission state. Each button handler
 * flips a flag or changes a setting, then calls rebuild again. Outside the help view, widgets live
 * in a fixed 600x370 virtual panel: layout computes its scale and origin, render draws under a
 * matching scale transform, and the mouse overrides map screen coordinates back into panel space.
 * Sliders convert between a 0..1 position and a snapped setting value through paired
 * ...SliderValue and ...FromSlider methods.
 */
package com.example.mathiasfabric.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class ChimneySmokeScreen extends class_437 {
    /**
     * Colours are ARGB ints; the top byte 0xE6 of PANEL_BG makes the panel about 90% opaque.
     */
    private static final int PANEL_BG = 0xE6060609;
    private static final int CARD_BG = 0x99020408;
    private static final int CARD_BORDER = 0x665F5F5F;
    private static final int ACCENT = 0xFFFFD6A0;
    private static final int SOFT_BLUE = 0xFFB9CAFF;
    /**
     * Panel size in virtual units. All Layout coordinates are relative to this box, and titles are
     * centred at x 300, half of VIRTUAL_W.
     */
    private static final int VIRTUAL_W = 600;
    private static final int VIRTUAL_H = 370;
    /**
     * Caps the panel's size after GUI scaling: uniformUiScale keeps 600 × scale × GUI scale at or
     * below 1320, and 370 × scale × GUI scale at or below 820.
     */
    private static final int TARGET_PHYSICAL_W = 1320;
    private static final int TARGET_PHYSICAL_H = 820;
    /**
     * Slider positions at or above this map to a render limit of 0, which
     * renderLimitLabelFromSlider shows as No limit.
     */
    private static final double SLIDER_NO_LIMIT_AT = 0.985;
    /**
     * Slider value ranges: range slider 16..2048 m, adaptive distance sliders 0..150 m, horizon
     * sliders 0..256 m.
     */
    private static final double SMOKE_RANGE_MIN = 16.0;
    private static final double RANGE_MAX = 2048.0;
    private static final double ADAPTIVE_DISTANCE_MAX = 150.0;
    private static final double HORIZON_BLEND_DISTANCE_MAX = 256.0;

    /**
     * Screen shown again when this one closes from the main view.
     */
    private final class_437 parent;
    /**
     * View flags. horizonOpen only counts while adaptiveOpen is set. helpOpen is checked first in
     * rebuild and render, so it wins over both.
     */
    private boolean helpOpen = false;
    private boolean adaptiveOpen = false;
    private boolean horizonOpen = false;
    /**
     * Pixels the help text is scrolled up; reset to 0 whenever help opens or closes and clamped in
     * the scroll handler.
     */
    private int helpScroll = 0;

    public ChimneySmokeScreen(class_437 parent) {
        super(class_2561.method_43470("Sintel"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The refresh is marked before the first rebuild, so rebuild and render see
        // uiPermissionRefreshPending and show only the checking card and Done until the answer
        // arrives.
        ServerBuilderClientNetworking.preparePermissionRefreshForUi();
        rebuild();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Rebuilds for new permissions only while the main view is showing. The help, adaptive and
     * horizon views keep their widgets; their Back buttons call rebuild, which then picks up the
     * current permissions.
     */
    void onServerPermissionsChanged() {
        if (helpOpen || adaptiveOpen || horizonOpen) return;
        rebuild();
    }

    private void rebuild() {
        // All widgets are cleared first, so each view below adds its full widget set from scratch
        // and nothing survives a switch between views.
        method_37067();
        // Settings must be loaded before the sliders below read their current values.
        ChimneySmokeSettings.ensureLoaded();
        // Help view has only a Back button. It is placed in screen coordinates (centred, 30 px
        // above the bottom) because the help view is drawn and clicked without virtual-panel
        // scaling.
        if (helpOpen) {
            method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
                helpOpen = false;
                helpScroll = 0;
                rebuild();
            }).method_46434(field_22789 / 2 - 50, field_22790 - 30, 100, 20).method_46431());
            return;
        }

        // Layout is recomputed on every rebuild, so it follows the current window size and GUI
        // scale.
        Layout l = layout();
        if (adaptiveOpen) {
            // Horizon view: three sliders at adaptiveY + 72, 96 and 120, and a reset button at
            // +150. Its Back button returns only to the adaptive view.
            if (horizonOpen) {
                // The label lambda converts the raw position through the same FromSlider method as
                // the setter, so the text shows the snapped value that will be stored.
                method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 72, l.adaptiveW, 20,
                        horizonBlendSliderValue(ChimneySmokeSettings.horizonBlendStart),
                        value -> ChimneySmokeSettings.setHorizonBlendStart(horizonBlendDistanceFromSlider(value)),
                        value -> class_2561.method_43470("Horizon start: " + horizonBlendDistanceLabel(horizonBlendDistanceFromSlider(value)))));
                method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 96, l.adaptiveW, 20,
                        horizonBlendSliderValue(ChimneySmokeSettings.horizonBlendEnd),
                        value -> ChimneySmokeSettings.setHorizonBlendEnd(horizonBlendDistanceFromSlider(value)),
                        value -> class_2561.method_43470("Horizon end: " + horizonBlendDistanceLabel(horizonBlendDistanceFromSlider(value)))));
                method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 120, l.adaptiveW, 20,
                        skyHoleFillSliderValue(ChimneySmokeSettings.skyHoleFillStrength),
                        value -> ChimneySmokeSettings.setSkyHoleFillStrength(skyHoleFillStrengthFromSlider(value)),
                        value -> class_2561.method_43470("Leaf sky fill: " + skyHoleFillLabel(skyHoleFillStrengthFromSlider(value)))));
                // Calling rebuild after the reset recreates the sliders, so their positions show
                // the restored defaults.
                method_37063(class_4185.method_46430(class_2561.method_43470("Reset shader defaults"), button -> {
                    ChimneySmokeSettings.resetHorizonBlendDefaults();
                    rebuild();
                }).method_46434(l.adaptiveX, l.adaptiveY + 150, l.adaptiveW, 20).method_46431());
                method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
                    horizonOpen = false;
                    rebuild();
                }).method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
                return;
            }

            // Adaptive view: four distance thresholds, one per resolution tier, all on the same
            // 0..150 m scale.
            method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 60, l.adaptiveW, 20,
                    adaptiveDistanceSliderValue(ChimneySmokeSettings.adaptiveSixteenthDistance),
                    value -> ChimneySmokeSettings.setAdaptiveSixteenthDistance(adaptiveDistanceFromSlider(value)),
                    value -> class_2561.method_43470("1/16 <= " + adaptiveDistanceLabel(adaptiveDistanceFromSlider(value)))));
            method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 84, l.adaptiveW, 20,
                    adaptiveDistanceSliderValue(ChimneySmokeSettings.adaptiveEighthDistance),
                    value -> ChimneySmokeSettings.setAdaptiveEighthDistance(adaptiveDistanceFromSlider(value)),
                    value -> class_2561.method_43470("1/8 <= " + adaptiveDistanceLabel(adaptiveDistanceFromSlider(value)))));
            method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 108, l.adaptiveW, 20,
                    adaptiveDistanceSliderValue(ChimneySmokeSettings.adaptiveQuarterDistance),
                    value -> ChimneySmokeSettings.setAdaptiveQuarterDistance(adaptiveDistanceFromSlider(value)),
                    value -> class_2561.method_43470("1/4 <= " + adaptiveDistanceLabel(adaptiveDistanceFromSlider(value)))));
            method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 132, l.adaptiveW, 20,
                    adaptiveDistanceSliderValue(ChimneySmokeSettings.adaptiveHalfDistance),
                    value -> ChimneySmokeSettings.setAdaptiveHalfDistance(adaptiveDistanceFromSlider(value)),
                    value -> class_2561.method_43470("1/2 <= " + adaptiveDistanceLabel(adaptiveDistanceFromSlider(value)))));
            // Three equal buttons share the row with two gaps. With adaptiveW 516 and gap 8, each
            // is (516 − 16) / 3 = 166 wide, at x 42, 216 and 390.
            int thirdButtonW = (l.adaptiveW - l.gap * 2) / 3;
            int thirdButtonX2 = l.adaptiveX + thirdButtonW + l.gap;
            int thirdButtonX3 = thirdButtonX2 + thirdButtonW + l.gap;
            method_37063(class_4185.method_46430(class_2561.method_43470("Horizon Fix"), button -> {
                horizonOpen = true;
                rebuild();
            }).method_46434(l.adaptiveX, l.adaptiveY + 184, thirdButtonW, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470(debugResolutionLabel()), button -> {
                ChimneySmokeSettings.setAdaptiveDebugColors(!ChimneySmokeSettings.adaptiveDebugColors);
                rebuild();
            }).method_46434(thirdButtonX2, l.adaptiveY + 184, thirdButtonW, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Reset Defaults"), button -> {
                ChimneySmokeSettings.resetAdaptiveDefaults();
                rebuild();
            }).method_46434(thirdButtonX3, l.adaptiveY + 184, thirdButtonW, 20).method_46431());
            // This Back clears both flags, so the main view is shown even if horizonOpen were
            // still set.
            method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
                adaptiveOpen = false;
                horizonOpen = false;
                rebuild();
            }).method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
            return;
        }

        // While the permission answer is pending, only Done is offered; render shows the checking
        // card in place of the controls.
        if (ServerBuilderClientNetworking.uiPermissionRefreshPending()) {
            method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                    .method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
            return;
        }

        // Rendering-only view for players without builder permission. It has the same rendering
        // controls as the builder view but no mode button, so the rows move up to toolsY + 0, 28,
        // 58, 82, 106 and 136 (y 150..306 in the standard layout).
        if (!canUseBuilderControls()) {
            int row1 = l.toolsY;
            method_37063(class_4185.method_46430(class_2561.method_43470(toggleLabel()), button -> {
                ChimneySmokeSettings.setEnabled(!ChimneySmokeSettings.enabled);
                rebuild();
            }).method_46434(l.leftX, row1, l.sliderW, 20).method_46431());

            // Two half-width buttons sit side by side, each (262 − 8) / 2 = 127 wide in the
            // standard layout.
            int qualityButtonW = (l.sliderW - l.gap) / 2;
            method_37063(class_4185.method_46430(class_2561.method_43470(qualityLabel()), button -> {
                // Cycles ResolutionMode in declaration order; the modulo wraps the last constant
                // back to the first.
                ChimneySmokeSettings.ResolutionMode[] values = ChimneySmokeSettings.ResolutionMode.values();
                ChimneySmokeSettings.setResolutionMode(values[(ChimneySmokeSettings.resolutionMode.ordinal() + 1) % values.length]);
                rebuild();
            }).method_46434(l.leftX, row1 + 28, qualityButtonW, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470(lightingLabel()), button -> {
                ChimneySmokeSettings.setVolumetricLighting(!ChimneySmokeSettings.volumetricLighting);
                rebuild();
            }).method_46434(l.leftX + qualityButtonW + l.gap, row1 + 28, qualityButtonW, 20).method_46431());
            method_37063(new BuilderSlider(l.leftX, row1 + 58, l.sliderW, 20, rayStepsSliderValue(),
                    value -> ChimneySmokeSettings.setMaxRaySteps(rayStepsFromSlider(value)),
                    value -> class_2561.method_43470("Steps: " + rayStepsLabelFromSlider(value))));
            method_37063(new BuilderSlider(l.leftX, row1 + 82, l.sliderW, 20, renderLimitSliderValue(),
                    value -> ChimneySmokeSettings.setMaxEmitters(smokeRenderLimitFromSlider(value)),
                    value -> class_2561.method_43470("Render: " + renderLimitLabelFromSlider(value))));
            method_37063(new BuilderSlider(l.leftX, row1 + 106, l.sliderW, 20, rangeSliderValue(),
                    value -> ChimneySmokeSettings.setMaxDistance(rangeFromSlider(value)),
                    value -> class_2561.method_43470("Range: " + Math.round(rangeFromSlider(value)) + "m")));
            method_37063(class_4185.method_46430(class_2561.method_43470("Adaptive Settings"), button -> {
                adaptiveOpen = true;
                rebuild();
            }).method_46434(l.leftX, row1 + 136, l.sliderW, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Help / Info"), button -> {
                helpOpen = true;
                helpScroll = 0;
                rebuild();
            }).method_46434(l.listsX, l.bottomY, l.doneW, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                    .method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
            return;
        }

        // Builder view. The left card holds the toggle, the mode button, and the rendering buttons
        // and sliders. The right card holds two columns of three emitter actions at actionsY + 0,
        // 26 and 52.
        int row1 = l.toolsY;
        method_37063(class_4185.method_46430(class_2561.method_43470(toggleLabel()), button -> {
            ChimneySmokeSettings.setEnabled(!ChimneySmokeSettings.enabled);
            rebuild();
        }).method_46434(l.leftX, row1, l.smallW * 2 + l.gap, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Mode: " + ChimneySmokeBuilder.modeLabel()), button -> {
            ChimneySmokeBuilder.cycleMode();
            rebuild();
        }).method_46434(l.leftX, row1 + 26, l.smallW * 2 + l.gap, 20).method_46431());

        int qualityButtonW = (l.sliderW - l.gap) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470(qualityLabel()), button -> {
            ChimneySmokeSettings.ResolutionMode[] values = ChimneySmokeSettings.ResolutionMode.values();
            ChimneySmokeSettings.setResolutionMode(values[(ChimneySmokeSettings.resolutionMode.ordinal() + 1) % values.length]);
            rebuild();
        }).method_46434(l.leftX, row1 + 66, qualityButtonW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(lightingLabel()), button -> {
            ChimneySmokeSettings.setVolumetricLighting(!ChimneySmokeSettings.volumetricLighting);
            rebuild();
        }).method_46434(l.leftX + qualityButtonW + l.gap, row1 + 66, qualityButtonW, 20).method_46431());
        method_37063(new BuilderSlider(l.leftX, row1 + 90, l.sliderW, 20, rayStepsSliderValue(),
                value -> ChimneySmokeSettings.setMaxRaySteps(rayStepsFromSlider(value)),
                value -> class_2561.method_43470("Steps: " + rayStepsLabelFromSlider(value))));

        method_37063(new BuilderSlider(l.leftX, row1 + 114, l.sliderW, 20, renderLimitSliderValue(),
                value -> ChimneySmokeSettings.setMaxEmitters(smokeRenderLimitFromSlider(value)),
                value -> class_2561.method_43470("Render: " + renderLimitLabelFromSlider(value))));
        method_37063(new BuilderSlider(l.leftX, row1 + 138, l.sliderW, 20, rangeSliderValue(),
                value -> ChimneySmokeSettings.setMaxDistance(rangeFromSlider(value)),
                value -> class_2561.method_43470("Range: " + Math.round(rangeFromSlider(value)) + "m")));
        method_37063(class_4185.method_46430(class_2561.method_43470("Adaptive Settings"), button -> {
            adaptiveOpen = true;
            rebuild();
        }).method_46434(l.leftX, row1 + 162, l.sliderW, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Copy selected"), button -> {
            ChimneySmokeBuilder.useSelectedAsBrush();
            rebuild();
        }).method_46434(l.rightX, l.actionsY, l.actionW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Apply template"), button -> {
            ChimneySmokeBuilder.applyBrushToSelected();
            rebuild();
        }).method_46434(l.rightX, l.actionsY + 26, l.actionW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Delete selected"), button -> {
            ChimneySmokeBuilder.deleteSelected();
            rebuild();
        }).method_46434(l.rightX, l.actionsY + 52, l.actionW, 20).method_46431());
        // Configuration and Server Control open child screens with this screen as their parent.
        method_37063(class_4185.method_46430(class_2561.method_43470("Configuration"), button -> class_310.method_1551().method_1507(new BuilderPermissionScreen(this)))
                .method_46434(l.rightX + l.actionW + l.gap, l.actionsY, l.actionW, 20).method_46431());
        // Reset tuning acts on the selected emitter if there is one, otherwise on the global
        // settings; see resetTuningValues.
        method_37063(class_4185.method_46430(class_2561.method_43470("Reset tuning"), button -> {
            resetTuningValues();
            rebuild();
        }).method_46434(l.rightX + l.actionW + l.gap, l.actionsY + 26, l.actionW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Help / Info"), button -> {
            helpOpen = true;
            helpScroll = 0;
            rebuild();
        }).method_46434(l.rightX + l.actionW + l.gap, l.actionsY + 52, l.actionW, 20).method_46431());

        // Server Control takes the listsX slot that the rendering-only view uses for Help / Info.
        method_37063(class_4185.method_46430(class_2561.method_43470("Server Control"), button -> class_310.method_1551().method_1507(new BuilderAdminScreen(this)))
                .method_46434(l.listsX, l.bottomY, l.doneW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
    }

    /**
     * Read again on every rebuild and every frame, so the builder widgets and builder cards appear
     * or disappear together.
     */
    private boolean canUseBuilderControls() {
        return ServerBuilderClientNetworking.canBuild();
    }

    private String toggleLabel() {
        return "Smoke: " + (ChimneySmokeSettings.enabled ? "ON" : "OFF");
    }

    private String qualityLabel() {
        return "Res: " + ChimneySmokeSettings.resolutionLabel();
    }

    private String lightingLabel() {
        return "Light: " + (ChimneySmokeSettings.volumetricLighting ? "VOL" : "FLAT");
    }

    private String debugResolutionLabel() {
        return "Res Colors: " + (ChimneySmokeSettings.adaptiveDebugColors ? "ON" : "OFF");
    }

    /**
     * Inverse of rayStepsFromSlider over 16..256 steps. maxRaySteps 64 gives (64 − 16) / 240 =
     * 0.2; values outside the range pin to an end.
     */
    private double rayStepsSliderValue() {
        return Math.max(0.0, Math.min(1.0, (ChimneySmokeSettings.maxRaySteps - 16.0) / (256.0 - 16.0)));
    }

    /**
     * Maps 0..1 to 16..256 and snaps to a multiple of 4. Slider 0.51 gives raw 138.4; 138.4 / 4 =
     * 34.6 rounds to 35, so 140 steps.
     */
    private int rayStepsFromSlider(double value) {
        double raw = 16.0 + Math.max(0.0, Math.min(1.0, value)) * (256.0 - 16.0);
        return Math.max(16, Math.min(256, (int) Math.round(raw / 4.0) * 4));
    }

    private String rayStepsLabelFromSlider(double value) {
        return Integer.toString(rayStepsFromSlider(value));
    }

    // The far-right end of the slider (>= SLIDER_NO_LIMIT_AT) means "no limit" (0).
    private double renderLimitSliderValue() {
        // Counts 1..32 fill positions 0..0.96, leaving 0.96..1 for the no-limit zone. 16 emitters
        // gives (15 / 31) × 0.96 ≈ 0.465; a value of 0 or below returns 1.0, the far right.
        int value = ChimneySmokeSettings.maxEmitters;
        if (value <= 0) return 1.0;
        return Math.max(0.0, Math.min(0.96, ((value - 1) / 31.0) * 0.96));
    }

    /**
     * Inverse of renderLimitSliderValue. 0.465 gives 0.465 / 0.96 × 31 ≈ 15, so 1 + 15 = 16.
     * Positions between 0.96 and 0.985 go past 31 steps and clamp to 32; position 0 gives 1.
     */
    private int smokeRenderLimitFromSlider(double value) {
        if (value >= SLIDER_NO_LIMIT_AT) return 0;
        return Math.max(1, Math.min(32, 1 + (int) Math.round((value / 0.96) * 31.0)));
    }

    private String renderLimitLabelFromSlider(double value) {
        int limit = smokeRenderLimitFromSlider(value);
        return limit <= 0 ? "No limit" : Integer.toString(limit);
    }

    /**
     * Linear over 16..2048 m, so a maxDistance of 1032 sits at exactly 0.5.
     */
    private double rangeSliderValue() {
        return Math.max(0.0, Math.min(1.0, (ChimneySmokeSettings.maxDistance - SMOKE_RANGE_MIN) / (RANGE_MAX - SMOKE_RANGE_MIN)));
    }

    /**
     * Snaps to 8 m steps. Slider 0.1 gives 16 + 203.2 = 219.2; 219.2 / 8 = 27.4 rounds to 27, so
     * 216 m.
     */
    private double rangeFromSlider(double value) {
        double raw = SMOKE_RANGE_MIN + Math.max(0.0, Math.min(1.0, value)) * (RANGE_MAX - SMOKE_RANGE_MIN);
        return Math.max(SMOKE_RANGE_MIN, Math.min(RANGE_MAX, Math.round(raw / 8.0) * 8.0));
    }

    /**
     * Linear over 0..150 m with no offset, so 0 m is the left end.
     */
    private double adaptiveDistanceSliderValue(double distance) {
        return Math.max(0.0, Math.min(1.0, distance / ADAPTIVE_DISTANCE_MAX));
    }

    /**
     * Step size grows with distance: 0.25 m up to 16 m, 1 m up to 96 m, then 2 m. Slider 0.001
     * gives 0.15 m, which rounds up to 0.25 m. Slider 0.9 gives 135 m; 135 / 2 = 67.5 rounds to
     * 68, so 136 m.
     */
    private double adaptiveDistanceFromSlider(double value) {
        double raw = Math.max(0.0, Math.min(1.0, value)) * ADAPTIVE_DISTANCE_MAX;
        double step = raw <= 16.0 ? 0.25 : raw <= 96.0 ? 1.0 : 2.0;
        return Math.max(0.0, Math.min(ADAPTIVE_DISTANCE_MAX, Math.round(raw / step) * step));
    }

    /**
     * Two decimals below 10 m keep the 0.25 m steps visible, e.g. 0.25m; from 10 m on, whole
     * metres, e.g. 35m.
     */
    private String adaptiveDistanceLabel(double value) {
        if (value < 10.0) return String.format(Locale.ROOT, "%.2fm", value);
        return String.format(Locale.ROOT, "%.0fm", value);
    }

    /**
     * Linear over 0..256 m.
     */
    private double horizonBlendSliderValue(double distance) {
        return Math.max(0.0, Math.min(1.0, distance / HORIZON_BLEND_DISTANCE_MAX));
    }

    /**
     * Steps are 0.5 m up to 32 m, 1 m up to 128 m, then 2 m. Slider 0.1 gives 25.6 m; 25.6 / 0.5 =
     * 51.2 rounds to 51, so 25.5 m.
     */
    private double horizonBlendDistanceFromSlider(double value) {
        double raw = Math.max(0.0, Math.min(1.0, value)) * HORIZON_BLEND_DISTANCE_MAX;
        double step = raw <= 32.0 ? 0.5 : raw <= 128.0 ? 1.0 : 2.0;
        return Math.max(0.0, Math.min(HORIZON_BLEND_DISTANCE_MAX, Math.round(raw / step) * step));
    }

    /**
     * One decimal below 32 m matches the 0.5 m steps there, so 25.5 m shows as 25.5m.
     */
    private String horizonBlendDistanceLabel(double value) {
        if (value < 32.0) return String.format(Locale.ROOT, "%.1fm", value);
        return String.format(Locale.ROOT, "%.0fm", value);
    }

    /**
     * Strength range is 0..5, so a strength of 2.0 sits at 0.4.
     */
    private double skyHoleFillSliderValue(double strength) {
        return Math.max(0.0, Math.min(1.0, strength / 5.0));
    }

    /**
     * Snaps to 0.05. Slider 0.4 gives exactly 2.0; slider 0.123 gives 0.615, and 0.615 / 0.05 ≈
     * 12.3 rounds to 12, so 0.6.
     */
    private double skyHoleFillStrengthFromSlider(double value) {
        double raw = Math.max(0.0, Math.min(1.0, value)) * 5.0;
        double step = 0.05;
        return Math.max(0.0, Math.min(5.0, Math.round(raw / step) * step));
    }

    /**
     * Values at or below 0.001 read as OFF, so a rounding remainder at the left end still shows
     * OFF.
     */
    private String skyHoleFillLabel(double value) {
        if (value <= 0.001) return "OFF";
        return String.format(Locale.ROOT, "%.2fx", value);
    }

    /**
     * With an emitter selected, its profile is overwritten from a profile built from the global
     * settings, and the emitter list is flagged as changed. With none selected, the global
     * settings themselves are reset and saved.
     */
    private void resetTuningValues() {
        ChimneySmokeEmitters.SmokeProfile p = smokeProfile();
        if (p != null) {
            p.copyFrom(ChimneySmokeEmitters.SmokeProfile.fromSettings());
            ChimneySmokeEmitters.markChanged();
        } else {
            ChimneySmokeSettings.resetDefaults();
            ChimneySmokeSettings.save();
        }
    }

    /**
     * Null when nothing is selected, which sends resetTuningValues to its global branch.
     */
    private ChimneySmokeEmitters.SmokeProfile smokeProfile() {
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        return selected == null ? null : selected.profile();
    }

    // Outside the help view, mouse input is mapped into the scaled virtual panel space.
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // The help view scrolls its own text. A wheel amount of 1 moves 18 px, and the result is
        // clamped to 0..(content height − (screen height − 100)), so scrolling past the top stops
        // at 0.
        if (helpOpen) {
            helpScroll -= (int) Math.round(amount * 18.0);
            helpScroll = Math.max(0, Math.min(helpScroll, Math.max(0, helpContentHeight() - (field_22790 - 100))));
            return true;
        }
        Layout l = layout();
        // Other views forward the wheel with coordinates mapped into panel space, so widget hit
        // tests match their virtual positions.
        return super.method_25401(l.toVirtualX(mouseX), l.toVirtualY(mouseY), amount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The help view's Back button uses screen coordinates, so no mapping is done.
        if (helpOpen) return super.method_25402(mouseX, mouseY, button);
        Layout l = layout();
        boolean handled = super.method_25402(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button);
        // A click that hits no widget clears the screen's focused element and unfocuses every
        // child, so nothing stays focused from an earlier click.
        if (!handled) {
            method_25395(null);
            method_25396().forEach(child -> child.method_25365(false));
        }
        return handled;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (helpOpen) return super.method_25406(mouseX, mouseY, button);
        Layout l = layout();
        boolean handled = super.method_25406(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button);
        // Focus is cleared after every release, whether or not it was handled.
        method_25395(null);
        method_25396().forEach(child -> child.method_25365(false));
        return handled;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (helpOpen) return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
        Layout l = layout();
        // Drag deltas are screen distances, so they are divided by scale as well: a 10 px drag at
        // scale 0.5 moves 20 virtual units.
        return super.method_25403(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button, deltaX / l.scale, deltaY / l.scale);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Help is drawn in plain screen space; super.render then draws the Back button on top.
        if (helpOpen) {
            renderHelp(context);
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }
        Layout l = layout();
        // Widgets are drawn in panel space, so the hover check must receive virtual mouse
        // coordinates.
        int uiMouseX = (int) Math.round(l.toVirtualX(mouseX));
        int uiMouseY = (int) Math.round(l.toVirtualY(mouseY));
        // Push, translate to the panel origin and scale. Everything up to the matching pop at the
        // end is drawn in virtual units, including the widgets drawn by super.render.
        context.method_51448().method_22903();
        context.method_51448().method_22904(l.originX, l.originY, 0.0);
        context.method_51448().method_22905((float) l.scale, (float) l.scale, 1.0f);
        context.method_25294(0, 0, VIRTUAL_W, VIRTUAL_H, PANEL_BG);
        context.method_49601(0, 0, VIRTUAL_W, VIRTUAL_H, 0xAA8A8A8A);
        context.method_27534(field_22793, field_22785, 300, 12, 0xFFFFFF);
        if (adaptiveOpen) {
            if (horizonOpen) {
                renderHorizonSettings(context, l);
            } else {
                renderAdaptiveSettings(context, l);
            }
        } else {
            renderStatusCard(context, l);
            // The card choice follows rebuild's branches, so the cards match the widgets: pending
            // check, builder controls, or rendering only.
            if (ServerBuilderClientNetworking.uiPermissionRefreshPending()) {
                renderPermissionCheckingCard(context, l);
            } else if (canUseBuilderControls()) {
                renderToolCard(context, l);
                renderActionCard(context, l);
            } else {
                renderRenderingOnlyCard(context, l);
            }
        }
        super.method_25394(context, uiMouseX, uiMouseY, delta);
        context.method_51448().method_22909();
    }

    private void renderStatusCard(class_332 context, Layout l) {
        // The fill call takes two corners, while the outline call takes width and height; that is
        // why x + w is passed to one and w to the other.
        context.method_25294(l.statusX, l.statusY, l.statusX + l.statusW, l.statusY + l.statusH, CARD_BG);
        context.method_49601(l.statusX, l.statusY, l.statusW, l.statusH, CARD_BORDER);
        context.method_27535(field_22793, class_2561.method_43470("Current selection"), l.statusX + 8, l.statusY + 7, ACCENT);
        // Text is trimmed to the card's inner width, 16 px less than statusW for the 8 px margins
        // on each side.
        context.method_27535(field_22793, class_2561.method_43470(trim(selectedText(), l.statusW - 16)), l.statusX + 8, l.statusY + 24, selectedColor());
        context.method_27535(field_22793, class_2561.method_43470(trim(countText(), l.statusW - 16)), l.statusX + 8, l.statusY + 39, 0xFFC8C8C8);

        String server;
        int color;
        // The access line is green when building is allowed, orange when the server side is
        // present but refuses or has not answered yet, and light red when no server side is
        // available.
        if (ServerBuilderClientNetworking.canBuild()) {
            server = ServerBuilderClientNetworking.isAdmin() ? "Builder access: Sintel admin" : "Builder access: allowed";
            color = 0xFFA8FFA8;
        } else if (ServerBuilderClientNetworking.serverAvailable()) {
            server = ServerBuilderClientNetworking.permissionSyncReceived()
                    ? "Rendering only: no builder permissions"
                    : "Rendering only: waiting for permissions";
            color = 0xFFFFD08A;
        } else {
            server = "Rendering only: server mod missing";
            color = 0xFFFFB0A8;
        }
        context.method_27535(field_22793, class_2561.method_43470(server), l.statusX + 8, l.statusY + 54, color);
    }

    private void renderToolCard(class_332 context, Layout l) {
        // The card starts 8 px left of the controls and 24 px above toolsY to leave room for its
        // heading; in the standard layout it spans x 18..296 and y 126..336.
        context.method_25294(l.leftX - 8, l.toolsY - 24, l.leftX - 8 + l.leftW, l.toolsY - 24 + l.cardH, CARD_BG);
        context.method_49601(l.leftX - 8, l.toolsY - 24, l.leftW, l.cardH, CARD_BORDER);
        context.method_27535(field_22793, class_2561.method_43470("Builder controls"), l.leftX, l.toolsY - 16, ACCENT);
        // The Rendering heading at toolsY + 50 sits in the gap between the Mode button (ending at
        // +46) and the rendering buttons at +66.
        context.method_27535(field_22793, class_2561.method_43470("Rendering"), l.leftX, l.toolsY + 50, ACCENT);
    }

    private void renderPermissionCheckingCard(class_332 context, Layout l) {
        // Spans both columns: 278 + 8 + 262 = 548 wide.
        int cardW = l.leftW + l.gap + l.rightW;
        context.method_25294(l.leftX - 8, l.toolsY - 24, l.leftX - 8 + cardW, l.toolsY - 24 + l.cardH, CARD_BG);
        context.method_49601(l.leftX - 8, l.toolsY - 24, cardW, l.cardH, CARD_BORDER);
        context.method_27535(field_22793, class_2561.method_43470("Checking server permissions..."), l.leftX, l.toolsY, ACCENT);
        drawWrappedLine(context, "The server is confirming whether you have Sintel builder access.", l.leftX, l.toolsY + 18, l.sliderW, 0xFFC8C8C8);
    }

    private void renderRenderingOnlyCard(class_332 context, Layout l) {
        int cardW = l.leftW + l.gap + l.rightW;
        int cardRight = l.leftX - 8 + cardW;
        context.method_25294(l.leftX - 8, l.toolsY - 24, cardRight, l.toolsY - 24 + l.cardH, CARD_BG);
        context.method_49601(l.leftX - 8, l.toolsY - 24, cardW, l.cardH, CARD_BORDER);
        context.method_27535(field_22793, class_2561.method_43470("Rendering settings"), l.leftX, l.toolsY - 16, ACCENT);

        // Info text sits to the right of the controls: x 26 + 262 + 38 = 326, and width max(80,
        // 566 − 326 − 14) = 226 in the standard layout.
        int infoX = l.leftX + l.sliderW + 38;
        int infoY = l.toolsY;
        int infoW = Math.max(80, cardRight - infoX - 14);
        drawWrappedLine(context, "Smoke rendering is client-side, so these options stay available.", infoX, infoY, infoW, 0xFFC8C8C8);
        drawWrappedLine(context, ServerBuilderClientNetworking.builderAccessMessage(), infoX, infoY + 48, infoW, SOFT_BLUE);
        drawWrappedLine(context, "Placement, editing, delete, permissions, and server control are hidden until the server grants builder access.", infoX, infoY + 104, infoW, SOFT_BLUE);
    }

    private void drawWrappedLine(class_332 context, String text, int x, int y, int width, int color) {
        int currentY = y;
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(text), width)) {
            context.method_35720(field_22793, line, x, currentY, color);
            currentY += 10;
        }
    }

    private void renderActionCard(class_332 context, Layout l) {
        // Right card shares the tool card's top and height and spans x 312..574 in the standard
        // layout.
        context.method_25294(l.rightX - 8, l.actionsY - 24, l.rightX - 8 + l.rightW, l.actionsY - 24 + l.cardH, CARD_BG);
        context.method_49601(l.rightX - 8, l.actionsY - 24, l.rightW, l.cardH, CARD_BORDER);
        context.method_27535(field_22793, class_2561.method_43470("Selected emitter actions"), l.rightX, l.actionsY - 16, ACCENT);
    }

    private void renderAdaptiveSettings(class_332 context, Layout l) {
        // The adaptive card is 216 high from adaptiveY. It encloses the sliders (+60..+152), the
        // notes at +156 and +168, and the button row at +184..+204.
        context.method_25294(l.adaptiveX - 12, l.adaptiveY, l.adaptiveX + l.adaptiveW + 12, l.adaptiveY + 216, CARD_BG);
        context.method_49601(l.adaptiveX - 12, l.adaptiveY, l.adaptiveW + 24, 216, CARD_BORDER);
        context.method_27534(field_22793, class_2561.method_43470("Adaptive Resolution Settings"), 300, l.adaptiveY + 12, ACCENT);
        context.method_27535(field_22793, class_2561.method_43470("Distance is measured from the profile smoke bounds."), l.adaptiveX, l.adaptiveY + 30, 0xFFC8C8C8);
        context.method_27535(field_22793, class_2561.method_43470("Inside the bounds counts as 0m outside."), l.adaptiveX, l.adaptiveY + 42, 0xFFC8C8C8);
        context.method_27535(field_22793, class_2561.method_43470("Defaults: 1/16 <= 0.25m, 1/8 <= 6m, 1/4 <= 35m, 1/2 <= 96m."), l.adaptiveX, l.adaptiveY + 156, SOFT_BLUE);
        context.method_27535(field_22793, class_2561.method_43470("Res Colors: 1/16 green, 1/8 red, 1/4 blue, 1/2 yellow, Full white."), l.adaptiveX, l.adaptiveY + 168, SOFT_BLUE);
    }

    private void renderHorizonSettings(class_332 context, Layout l) {
        // The horizon card is 204 high: sliders at +72..+140, reset at +150..+170, notes at +178
        // and +190.
        context.method_25294(l.adaptiveX - 12, l.adaptiveY, l.adaptiveX + l.adaptiveW + 12, l.adaptiveY + 204, CARD_BG);
        context.method_49601(l.adaptiveX - 12, l.adaptiveY, l.adaptiveW + 24, 204, CARD_BORDER);
        context.method_27534(field_22793, class_2561.method_43470("Horizon Fix Tuning"), 300, l.adaptiveY + 12, ACCENT);
        context.method_27535(field_22793, class_2561.method_43470("Controls distant terrain/sky relaxation and tiny leaf sky-hole filling."), l.adaptiveX, l.adaptiveY + 30, 0xFFC8C8C8);
        context.method_27535(field_22793, class_2561.method_43470("Leaf sky fill fixes tiny sky specks inside cutout leaves; default is now 2.00x."), l.adaptiveX, l.adaptiveY + 42, 0xFFC8C8C8);
        context.method_27535(field_22793, class_2561.method_43470("Defaults: start 0m, end 100m, leaf sky fill 2.00x."), l.adaptiveX, l.adaptiveY + 178, SOFT_BLUE);
        context.method_27535(field_22793, class_2561.method_43470("Start is kept below end; shader clamps distances to the smoke render range."), l.adaptiveX, l.adaptiveY + 190, SOFT_BLUE);
    }

    private String selectedText() {
        // A null selection gives the none text and, in selectedColor, the grey colour.
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        return selected == null ? "Smoke selected: none" : "Smoke selected: " + ChimneySmokeEmitters.displayName(selected);
    }

    private int selectedColor() {
        return ChimneySmokeBuilder.selectedEmitter() == null ? 0xB0B0B0 : 0xFFD6A0;
    }

    private String countText() {
        return "Total emitters in world: " + ChimneySmokeEmitters.countCurrentDimension() +
                "   Brush: " + (ChimneySmokeBuilder.brushIsCustom() ? "copied settings" : "defaults");
    }

    /**
     * Must match renderHelp's layout. contentWidth here equals renderHelp's wrap width (w − 58, at
     * least 120, minus 10). Each section adds 16 for its title, 10 per wrapped line and 10 after
     * the section. A line that wraps to nothing still counts as one row here.
     */
    private int helpContentHeight() {
        int contentWidth = Math.max(120, field_22789 - 28 * 2 - 58) - 10;
        int total = 0;
        for (HelpSection section : smokeHelpSections()) {
            total += 16;
            for (String line : section.lines()) {
                total += Math.max(1, field_22793.method_1728(class_2561.method_43470(line), contentWidth).size()) * 10;
            }
            total += 10;
        }
        return total;
    }

    /**
     * Drawn in screen coordinates: a dark full-screen backdrop, then a panel 28 px in from each
     * side, starting 24 px down and 60 px shorter than the screen.
     */
    private void renderHelp(class_332 context) {
        int margin = 28;
        int x = margin;
        int y = 24;
        int w = field_22789 - margin * 2;
        int h = field_22790 - 60;
        context.method_25294(0, 0, field_22789, field_22790, 0xDD020204);
        context.method_25294(x, y, x + w, y + h, 0xEE09090D);
        context.method_49601(x, y, w, h, 0xAA8A8A8A);
        context.method_27534(field_22793, class_2561.method_43470("Smoke Help"), field_22789 / 2, y + 10, 0xFFFFFF);

        int contentX = x + 22;
        // The content start moves up by helpScroll. Text outside clipTop..clipBottom is skipped
        // rather than clipped, with a 20 px allowance above the top for titles and 10 px for
        // lines.
        int contentY = y + 34 - helpScroll;
        int clipTop = y + 30;
        int clipBottom = y + h - 14;
        int contentWidth = Math.max(120, w - 58);
        for (HelpSection section : smokeHelpSections()) {
            if (contentY >= clipTop - 20 && contentY <= clipBottom) {
                context.method_27535(field_22793, class_2561.method_43470(section.title()), contentX, contentY, 0xFFD6A0);
            }
            contentY += 16;
            for (String line : section.lines()) {
                List<class_5481> wrapped = field_22793.method_1728(class_2561.method_43470(line), contentWidth - 10);
                for (class_5481 wrappedLine : wrapped) {
                    if (contentY >= clipTop - 10 && contentY <= clipBottom) {
                        context.method_35720(field_22793, wrappedLine, contentX + 10, contentY, 0xD8D8D8);
                    }
                    contentY += 10;
                }
            }
            contentY += 10;
        }

        // The scroll range here uses the visible height h − 44; with h = screen height − 60, that
        // is screen height − 104.
        int maxScroll = Math.max(0, helpContentHeight() - (h - 44));
        if (maxScroll > 0) {
            int barX = x + w - 12;
            int barTop = y + 34;
            int barH = h - 52;
            context.method_25294(barX, barTop, barX + 4, barTop + barH, 0x66555555);
            // Thumb length is the visible share of the bar, at least 18 px. Example: h 252 gives
            // bar 200 and visible 208; with content 520, the thumb is 200 × 208 / 520 = 80.
            int thumbH = Math.max(18, (barH * (h - 44)) / helpContentHeight());
            // The thumb travels the remaining barH − thumbH in proportion to helpScroll /
            // maxScroll, so it reaches the bottom at full scroll.
            int thumbY = barTop + ((barH - thumbH) * helpScroll) / maxScroll;
            context.method_25294(barX, thumbY, barX + 4, thumbY + thumbH, 0xCCBDBDBD);
        }
    }

    /**
     * A new list is built on every call. Both renderHelp and helpContentHeight walk it, so edits
     * here change the scroll range automatically.
     */
    private List<HelpSection> smokeHelpSections() {
        List<HelpSection> sections = new ArrayList<>();
        sections.add(new HelpSection("Sintel flow", List.of(
                "Placement mode shows a ghost plume at the aimed position. Right click asks the server to place a world-saved smoke emitter.",
                "Editing mode right-clicks an emitter and opens the live sliders. Delete mode right-clicks near an emitter and asks the server to remove it.",
                "The placement ghost is forced to at least quarter resolution unless adaptive mode chooses an even cheaper 1/8 or 1/16 tier."
        )));
        sections.add(new HelpSection("Brush workflow", List.of(
                "Copy selected copies the selected smoke emitter settings into your active brush/template.",
                "Apply template applies your current smoke template to the selected emitter."
        )));
        sections.add(new HelpSection("Shape sliders", List.of(
                "Height: vertical size of the plume.",
                "Base: width at the bottom of the smoke.",
                "Top: width near the upper part of the smoke.",
                "Soft: softens the boundary so the plume avoids a hard tube-like edge."
        )));
        sections.add(new HelpSection("Smoke density and shape sliders", List.of(
                "Density: overall smoke thickness and opacity.",
                "Shape var: broad silhouette variation. Higher values make the plume less perfectly round without adding harsh detail.",
                "Soft detail: moving internal density pockets. It is intentionally capped to stay smooth and avoid ugly noisy artifacts.",
                "Top fade: how early and how gradually the smoke disappears into the air.",
                "Top loosen: how much the upper smoke spreads and separates from the main column.",
                "Puffiness: larger soft cloud blobs, especially toward the top."
        )));
        sections.add(new HelpSection("Motion sliders", List.of(
                "Rise: upward flow speed.",
                "Inner speed: speed of internal density pocket motion and curling. Set to 0 for almost frozen smoke texture.",
                "Wind X and Wind Z: sideways world-space drift.",
                "Swirl: curling/swaying movement through the plume.",
                "Noise: procedural scale. Lower values give larger rolling shapes; higher values give smaller details.",
                "Overlapping emitters are rendered front-to-back by distance as a very cheap stability pass. It avoids the expensive per-pixel sorting path while keeping nearby plumes steady."
        )));
        sections.add(new HelpSection("Color and brightness", List.of(
                "Red, Green, Blue: smoke tint.",
                "Brightness: boosts the output color when a builder wants bright white smoke, steam, or stylized effects."
        )));
        sections.add(new HelpSection("Performance controls", List.of(
                "Global Res controls downsampling. Adaptive is now the default and buckets each emitter by camera distance from its smoke bounds, not screen size.",
                "Adaptive Settings opens the distance bands and Res Colors toggle without crowding the main menu.",
                "The 1/16, 1/8, 1/4, and 1/2 distance sliders decide how far outside the profile smoke bounds that resolution stays active. Inside the radius/height bounds counts as 0m outside. Sliders are capped at 150m.",
                "Res Colors forces debug tinting: 1/16 green, 1/8 red, 1/4 blue, 1/2 yellow, and Full white after the 1/2 distance band.",
                "Steps controls raymarch quality and cost from the main Rendering section. Lower it if GPU usage gets too high.",
                "Render is a slider for how many nearby smoke emitters your client tries to draw. The far-right value means No limit; the renderer batches internally instead of dropping emitters beyond the shader uniform batch size.",
                "Range is a slider for how far away smoke emitters are considered around you. It can go much farther than vanilla render distance for distant scenic builds."
        )));
        sections.add(new HelpSection("Distant Horizons / far views", List.of(
                "Sintel effects are drawn from synced world positions, not from loaded vanilla chunk meshes.",
                "If Range is high enough and the effect has synced to your client, the effect can still be drawn far away. Distant Horizons LOD terrain may occlude it correctly when its depth is already in the main framebuffer before this post effect runs.",
                "This does not force vanilla or Distant Horizons chunks to load; very distant effects are still a performance choice."
        )));
        sections.add(new HelpSection("Configuration and server control", List.of(
                "Server Control shows builders and all synced smoke emitters for Sintel admins.",
                "Configuration lets you rename emitters. On servers, Sintel admins can also manage editors and public editing there.",
                "Editors can edit the emitter itself, but cannot change permissions unless they are a Sintel admin.",
                "Unknown names become pending invites until that exact player joins; UUIDs always target exactly."
        )));
        return sections;
    }

    // All positions are in a fixed 600x370 virtual panel that is scaled and centered on screen.
    private Layout layout() {
        // Every coordinate below is in virtual units; only originX, originY and scale relate them
        // to the screen.
        double scale = uniformUiScale();
        // Centres the scaled panel, keeping originY at least 4 px from the top. Example: a width
        // of 480 at scale 0.686 gives (480 − 411.6) / 2 ≈ 34.
        double originX = (field_22789 - VIRTUAL_W * scale) / 2.0;
        double originY = Math.max(4.0, (field_22790 - VIRTUAL_H * scale) / 2.0);
        int pad = 18, gap = 8;
        // With pad 18 and gap 8, the status card sits at 18,36 and is 564x76; cards start at y 126
        // and controls at y 150.
        int statusX = pad, statusY = 36, statusW = VIRTUAL_W - pad * 2, statusH = 76;
        int cardY = statusY + statusH + 14;
        // Columns: the left one starts at x 26 and is 278 wide; the right one starts at x 320 and
        // is 262 wide.
        int leftX = pad + 8, leftW = 278, rightX = pad + leftW + 24, rightW = VIRTUAL_W - rightX - pad;
        int toolsY = cardY + 24, actionsY = cardY + 24, cardH = 210;
        // smallW = (278 − 24) / 2 = 127, so sliderW = 2 × 127 + 8 = 262 and actionW = (262 − 24) /
        // 2 = 119.
        int smallW = (leftW - 24) / 2, bigW = smallW;
        int actionW = (rightW - 24) / 2;
        int sliderW = smallW * 2 + gap;
        // Bottom row at y 338: Done at x 464 and the second bottom button at x 338, both 118 wide.
        int bottomY = 338;
        int doneW = 118;
        int doneX = VIRTUAL_W - pad - doneW;
        int listsX = doneX - gap - doneW;
        // The adaptive and horizon views use a column from x 42 that is 516 wide and starts at y
        // 122.
        int adaptiveW = VIRTUAL_W - pad * 2 - 48;
        int adaptiveX = pad + 24;
        int adaptiveY = statusY + statusH + 10;
        return new Layout(originX, originY, scale, pad, gap, statusX, statusY, statusW, statusH,
                leftX, leftW, rightX, rightW, toolsY, actionsY, cardH, smallW, bigW, actionW, sliderW,
                bottomY, listsX, doneX, doneW, adaptiveX, adaptiveY, adaptiveW);
    }

    /**
     * Scale is the smallest of several limits: fit the panel in the window with 8 px to spare per
     * side, keep the physical size under TARGET_PHYSICAL_W/H, and never exceed 1.0. Example: a
     * 480x270 GUI at GUI scale 2 gives 464/600 = 0.773, 254/370 = 0.686, 1320/1200 = 1.1 and
     * 820/740 = 1.108, so 0.686.
     */
    private double uniformUiScale() {
        double scale = 1.0;
        scale = Math.min(scale, Math.max(0.25, (field_22789 - 16) / (double) VIRTUAL_W));
        scale = Math.min(scale, Math.max(0.25, (field_22790 - 16) / (double) VIRTUAL_H));
        double minecraftScale = 1.0;
        class_310 client = class_310.method_1551();
        if (client != null && client.method_22683() != null) {
            // Falls back to a GUI scale of 1 when no client or window is present, and never uses
            // less than 1.
            minecraftScale = Math.max(1.0, client.method_22683().method_4495());
        }
        scale = Math.min(scale, TARGET_PHYSICAL_W / (VIRTUAL_W * minecraftScale));
        scale = Math.min(scale, TARGET_PHYSICAL_H / (VIRTUAL_H * minecraftScale));
        // The final clamp to 0.45..1 takes precedence over the window-fit limits, whose floor is
        // 0.25.
        return Math.max(0.45, Math.min(1.0, scale));
    }

    /**
     * Shortens text to fit maxWidth pixels. Each pass drops four characters and adds "...", a net
     * loss of one: "abcdefgh" becomes "abcd..." and then "abc...". It stops once the text fits or
     * has three characters or fewer. A non-positive width gives an empty string, and null is
     * treated as empty.
     */
    private String trim(String text, int maxWidth) {
        if (maxWidth <= 0) return "";
        String s = text == null ? "" : text;
        while (field_22793.method_1727(s) > maxWidth && s.length() > 3) s = s.substring(0, s.length() - 4) + "...";
        return s;
    }

    @Override
    public void method_25419() {
        // Closing steps back one level: horizon to adaptive, adaptive to main, and only the main
        // view returns to parent. helpOpen is not checked here, so closing from help goes straight
        // to parent.
        if (horizonOpen) {
            horizonOpen = false;
            rebuild();
            return;
        }
        if (adaptiveOpen) {
            adaptiveOpen = false;
            rebuild();
            return;
        }
        class_310.method_1551().method_1507(parent);
    }

    /**
     * Slider whose label and stored setting both come from lambdas supplied by rebuild; the widget
     * itself holds only the 0..1 position.
     */
    private static final class BuilderSlider extends class_357 {
        private final DoubleConsumer valueSetter;
        private final DoubleFunction<class_2561> labelFactory;

        BuilderSlider(int x, int y, int width, int height, double value, DoubleConsumer valueSetter, DoubleFunction<class_2561> labelFactory) {
            // The first label is built from the unclamped value while the position is clamped to
            // 0..1; the relabel call right after recomputes the label from the clamped position.
            super(x, y, width, height, labelFactory.apply(value), Math.max(0.0, Math.min(1.0, value)));
            this.valueSetter = valueSetter;
            this.labelFactory = labelFactory;
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(labelFactory.apply(field_22753));
        }

        @Override
        protected void method_25344() {
            // On every position change the setting is written first, then the label is rebuilt
            // from the same position.
            valueSetter.accept(field_22753);
            method_25346();
        }
    }

    /**
     * Snapshot of one layout computation, built fresh by layout() for every rebuild, frame and
     * mouse event.
     */
    private record Layout(double originX, double originY, double scale, int pad, int gap,
                          int statusX, int statusY, int statusW, int statusH, int leftX, int leftW,
                          int rightX, int rightW, int toolsY, int actionsY, int cardH, int smallW, int bigW, int actionW,
                          int sliderW, int bottomY, int listsX, int doneX, int doneW,
                          int adaptiveX, int adaptiveY, int adaptiveW) {
        /**
         * Converts a screen coordinate to panel units by undoing the translate and scale; the
         * 0.0001 floor avoids dividing by zero. Example: screen x 100 with origin 34.2 and scale
         * 0.686 gives (100 − 34.2) / 0.686 ≈ 95.9.
         */
        double toVirtualX(double screenX) { return (screenX - originX) / Math.max(0.0001, scale); }
        double toVirtualY(double screenY) { return (screenY - originY) / Math.max(0.0001, scale); }
    }

    /**
     * One help heading with its paragraphs; each paragraph is wrapped separately when drawn.
     */
    private record HelpSection(String title, List<String> lines) {}
}
