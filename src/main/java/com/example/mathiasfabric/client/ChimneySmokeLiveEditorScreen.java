/*
 * Builds a slider panel that edits the selected emitter's smoke profile in place, plus a column of
 * action buttons that call into ChimneySmokeBuilder. Each slider stores its position as a 0–1
 * fraction of its Field's min–max range. On every change it looks up the current selection again,
 * writes the mapped value through the Field's setter and calls ChimneySmokeEmitters.markChanged.
 * The layout is computed from the screen size when the widgets are built, while the render method
 * redraws the title and builder status from the current selection on each call. When nothing is
 * selected, only a Done button is placed.
 */
package com.example.mathiasfabric.client;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Live editor for the selected emitter, drawn over the running game without a background so the
 * smoke stays visible. The sliders fill two columns on the left and the actions one column on the
 * right, leaving the middle of the screen clear.
 */
public final class ChimneySmokeLiveEditorScreen extends class_437 {
    /**
     * One slider per profile field, in the ranges SmokeProfile.fromJson clamps to, named as the
     * help text of ChimneySmokeScreen names them.
     */
    private static final List<Field> FIELDS = List.of(
            new Field("Height", 0.75F, 32.0F, p -> p.height, (p, v) -> p.height = v),
            new Field("Height extra", 0.0F, 200.0F, p -> p.heightExtra, (p, v) -> p.heightExtra = v),
            new Field("Base", 0.05F, 8.0F, p -> p.baseRadius, (p, v) -> p.baseRadius = v),
            new Field("Base extra", 0.0F, 200.0F, p -> p.baseRadiusExtra, (p, v) -> p.baseRadiusExtra = v),
            new Field("Top", 0.1F, 16.0F, p -> p.topRadius, (p, v) -> p.topRadius = v),
            new Field("Top extra", 0.0F, 200.0F, p -> p.topRadiusExtra, (p, v) -> p.topRadiusExtra = v),
            new Field("Soft", 0.0F, 1.0F, p -> p.softness, (p, v) -> p.softness = v),
            new Field("Density", 0.0F, 6.0F, p -> p.density, (p, v) -> p.density = v),
            new Field("Shape var", 0.0F, 3.0F, p -> p.plumeContrast, (p, v) -> p.plumeContrast = v),
            new Field("Soft detail", 0.0F, 2.5F, p -> p.pocketContrast, (p, v) -> p.pocketContrast = v),
            new Field("Top fade", 0.0F, 3.0F, p -> p.topThinness, (p, v) -> p.topThinness = v),
            new Field("Top loosen", 0.0F, 3.0F, p -> p.detachAmount, (p, v) -> p.detachAmount = v),
            new Field("Puffiness", 0.0F, 3.0F, p -> p.cloudiness, (p, v) -> p.cloudiness = v),
            new Field("Rise", 0.0F, 4.0F, p -> p.riseSpeed, (p, v) -> p.riseSpeed = v),
            new Field("Inner speed", 0.0F, 8.0F, p -> p.flowSpeed, (p, v) -> p.flowSpeed = v),
            new Field("Wind X", -2.0F, 2.0F, p -> p.windX, (p, v) -> p.windX = v),
            new Field("Wind Z", -2.0F, 2.0F, p -> p.windZ, (p, v) -> p.windZ = v),
            new Field("Swirl", 0.0F, 2.0F, p -> p.swirl, (p, v) -> p.swirl = v),
            new Field("Noise", 0.1F, 3.0F, p -> p.noiseScale, (p, v) -> p.noiseScale = v),
            new Field("Red", 0.0F, 1.0F, p -> p.colorR, (p, v) -> p.colorR = v),
            new Field("Green", 0.0F, 1.0F, p -> p.colorG, (p, v) -> p.colorG = v),
            new Field("Blue", 0.0F, 1.0F, p -> p.colorB, (p, v) -> p.colorB = v),
            new Field("Brightness", 0.0F, 4.0F, p -> p.brightness, (p, v) -> p.brightness = v),
            new Field("Night bright %", 0.0F, 100.0F, p -> p.nightBrightnessPercent, (p, v) -> p.nightBrightnessPercent = v));
    /**
     * With the 24 fields this is 12, so fields 0–11 fill the left column and 12–23 the right one,
     * and i % ROWS gives the row inside either column.
     */
    private static final int ROWS = FIELDS.size() / 2;

    public ChimneySmokeLiveEditorScreen() {
        super(class_2561.method_43470("Sintel Live Editor"));
    }

    @Override
    protected void method_25426() {
        BuilderLiveEditState.markSmokeEditorVisible();
        // A quarter of the width less 24, clamped to 90–150 pixels: a width of 480 gives (480 -
        // 24) / 4 = 114, and a width of 800 gives 194, clamped to 150.
        int columnW = Math.min(150, Math.max(90, (field_22789 - 24) / 4));
        // Twelve rows share the height less 36 pixels, clamped to 14–24: a height of 270 gives 234
        // / 12 = 19. Widgets are rowStep - 2 tall, which leaves a 2-pixel gap between rows.
        int rowStep = Math.max(14, Math.min(24, (field_22790 - 36) / ROWS));
        int top = 20;
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        // Without a selection there is no profile to bind, so only a centred Done button is added
        // and the method returns before any slider is built.
        if (selected == null) {
            method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                    .method_46434(field_22789 / 2 - columnW / 2, field_22790 / 2 + 10, columnW, rowStep - 2).method_46431());
            return;
        }

        for (int i = 0; i < FIELDS.size(); i++) {
            // The left column starts at x = 4 and the right one at 8 + columnW, which leaves a
            // 4-pixel gap between them.
            int x = i < ROWS ? 4 : 8 + columnW;
            // The profile passed here only sets the slider's starting position; later writes go to
            // whatever emitter is selected when the slider moves.
            method_37063(new ProfileSlider(x, top + (i % ROWS) * rowStep, columnW, rowStep - 2, FIELDS.get(i), selected.profile()));
        }

        // The action column is right-aligned 4 pixels from the screen edge, uses the same width as
        // the slider columns and steps down by the same rowStep.
        int actionX = field_22789 - 4 - columnW;
        // Labels and actions are paired by index, so both arrays must keep the same length and
        // order.
        String[] labels = {"Move here", "Copy to defaults", "Use as brush", "Follow defaults", "Delete", "Configuration", "Free camera", "Done"};
        Runnable[] actions = {
                ChimneySmokeBuilder::moveSelectedToTarget,
                ChimneySmokeBuilder::copySelectedToDefaults,
                ChimneySmokeBuilder::useSelectedAsBrush,
                ChimneySmokeBuilder::useDefaultsAsBrush,
                () -> {
                    // The editor closes once the delete request went out.
                    if (ChimneySmokeBuilder.deleteSelected()) method_25419();
                },
                () -> class_310.method_1551().method_1507(new BuilderPermissionScreen(this)),
                () -> {
                    // The selection is kept, so a right click in Editing mode comes back here.
                    BuilderLiveEditState.enterSmokeFreeCamera();
                    method_25419();
                },
                this::method_25419
        };
        for (int i = 0; i < labels.length; i++) {
            // Copied into a local because the lambda cannot capture the changing loop index i.
            Runnable action = actions[i];
            method_37063(class_4185.method_46430(class_2561.method_43470(labels[i]), button -> action.run())
                    .method_46434(actionX, top + i * rowStep, columnW, rowStep - 2).method_46431());
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        String title = selected == null ? "No emitter selected." : "Editing " + ChimneySmokeEmitters.displayName(selected);
        context.method_27534(field_22793, class_2561.method_43470(title), field_22789 / 2, 6, 0xFFFFD6A0);
        // The builder HUD is hidden while the editor is open, so its status line is shown here.
        context.method_27534(field_22793, class_2561.method_43470(ChimneySmokeBuilder.status()), field_22789 / 2, field_22790 - 12, 0xFFB8FFB8);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private record Field(String label, float min, float max, Function<ChimneySmokeEmitters.SmokeProfile, Float> get,
                         BiConsumer<ChimneySmokeEmitters.SmokeProfile, Float> set) {
        /**
         * Fields whose max is at least 100 show whole numbers and all others show two decimals;
         * Locale.ROOT keeps the decimal point. For example, Soft at 0.5 shows "Soft: 0.50", and
         * Night bright % at 37.4 shows "Night bright %: 37".
         */
        String format(float value) {
            return label + ": " + String.format(Locale.ROOT, max >= 100.0F ? "%.0f" : "%.2f", value);
        }
    }

    private static final class ProfileSlider extends class_357 {
        private final Field field;

        ProfileSlider(int x, int y, int width, int height, Field field, ChimneySmokeEmitters.SmokeProfile profile) {
            // The starting fraction is (value - min) / (max - min): Wind X at 0.5 gives (0.5 + 2)
            // / 4 = 0.625.
            super(x, y, width, height, class_2561.method_43470(""), (field.get().apply(profile) - field.min()) / (field.max() - field.min()));
            this.field = field;
            // The super constructor received an empty label, so the label is set here and shows
            // the value before the first drag.
            method_25346();
        }

        private float fieldValue() {
            // This is the inverse of the constructor's mapping: a fraction of 0.625 on Wind X
            // gives -2 + 0.625 * 4 = 0.5.
            return field.min() + (float) field_22753 * (field.max() - field.min());
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(field.format(fieldValue())));
        }

        /**
         * The selection is looked up on every change, because a server echo replaces the emitter
         * (and its profile) the slider started from.
         */
        @Override
        protected void method_25344() {
            ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
            // If the selection disappeared while the editor was open, the change is dropped.
            if (selected == null) return;
            field.set().accept(selected.profile(), fieldValue());
            ChimneySmokeEmitters.markChanged();
        }
    }
}
