/*
 * Client-side builder state for smoke emitters, kept in static fields: the current mode, the
 * selected emitter id, an optional brush profile and a status line that the HUD shows. A right
 * click is routed by mode to one of three actions: placement, selection (which opens the live
 * editor screen) or deletion. Placement and deletion only send requests to the server. Applying
 * the brush and moving an emitter change the local emitter and then call markChanged. Those
 * actions first check ServerBuilderClientNetworking.canBuild and, when it fails, report the access
 * message instead. The target point for placing and moving comes from the crosshair block hit or
 * from a point in front of the player.
 */
package com.example.mathiasfabric.client;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;

/**
 * Client-side smoke emitter builder: placement, editing and deletion of smoke emitters
 * through the server builder connection, plus the builder HUD.
 */
public final class ChimneySmokeBuilder {
    /**
     * Modes cycle OFF, PLACE, EDIT, DELETE and back to OFF through next(), which cycleMode uses;
     * each label is the text shown in the HUD header.
     */
    public enum Mode {
        OFF("Off"),
        PLACE("Placement"),
        EDIT("Editing"),
        DELETE("Delete");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public Mode next() {
            return switch (this) {
                case OFF -> PLACE;
                case PLACE -> EDIT;
                case EDIT -> DELETE;
                case DELETE -> OFF;
            };
        }
    }

    private static Mode mode = Mode.OFF;
    /**
     * A value of -1 means nothing is selected; the emitter is looked up by this id on each call
     * rather than held as a reference.
     */
    private static long selectedEmitterId = -1L;
    /**
     * When null, the brush follows the current settings defaults, rebuilt on every use; otherwise
     * it holds a copy taken from an emitter.
     */
    private static ChimneySmokeEmitters.SmokeProfile brushProfile = null;
    /**
     * Most actions overwrite this message, and renderHud draws it as the last HUD line.
     */
    private static String status = "Builder mode is off.";

    private ChimneySmokeBuilder() {
    }

    public static boolean enabled() {
        return mode != Mode.OFF;
    }

    public static Mode mode() {
        return mode;
    }

    public static String modeLabel() {
        return mode.label();
    }

    /**
     * Access is refused only while a world is loaded (field_1687 non-null); with no world, any
     * mode is accepted without the canBuild check. On refusal the mode is forced to OFF and the
     * live smoke edit state is cleared.
     */
    public static void setMode(Mode newMode) {
        class_310 client = class_310.method_1551();
        if (newMode != null && newMode != Mode.OFF && client.field_1687 != null && !ServerBuilderClientNetworking.canBuild()) {
            BuilderLiveEditState.clearSmoke();
            mode = Mode.OFF;
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return;
        }

        // Live smoke edit state survives only a switch into EDIT; null and every other mode clear
        // it.
        if (newMode != Mode.EDIT) {
            BuilderLiveEditState.clearSmoke();
        }
        // A null argument is stored as OFF.
        mode = newMode == null ? Mode.OFF : newMode;
        status = switch (mode) {
            case OFF -> "Builder mode disabled.";
            case PLACE -> "Placement mode: ghost preview visible. Right click to place.";
            case EDIT -> "Editing mode: right click an emitter to select/edit it.";
            case DELETE -> "Delete mode: right click near an emitter to remove it.";
        };
    }

    public static void cycleMode() {
        setMode(mode.next());
    }

    public static String status() {
        return status;
    }

    public static ChimneySmokeEmitters.Emitter selectedEmitter() {
        // Any negative id counts as no selection, so the emitter table is not queried.
        return selectedEmitterId < 0L ? null : ChimneySmokeEmitters.byId(selectedEmitterId);
    }

    public static long selectedEmitterId() {
        return selectedEmitterId;
    }

    public static void clearSelection() {
        selectedEmitterId = -1L;
        status = "Editing defaults for future emitters.";
    }

    public static void select(ChimneySmokeEmitters.Emitter emitter) {
        selectedEmitterId = emitter == null ? -1L : emitter.id();
        status = emitter == null ? "No emitter selected." : "Selected " + ChimneySmokeEmitters.displayName(emitter) + ".";
    }

    /**
     * A block hit yields the center of the block's top face: block (10, 64, -3) gives (10.5, 65.0,
     * -2.5). Otherwise the point is three units along the player's view vector, lifted by one.
     * With no player it falls back to the origin vector.
     */
    public static class_243 targetPosition() {
        class_310 client = class_310.method_1551();
        class_239 hit = client.field_1765;
        // A missed ray can still come back as a block hit object, so the hit type is checked as
        // well as the class.
        if (hit instanceof class_3965 blockHit && hit.method_17783() == class_239.class_240.field_1332) {
            class_2338 pos = blockHit.method_17777();
            return new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5);
        }
        if (client.field_1724 != null) {
            class_243 ahead = client.field_1724.method_19538().method_1019(client.field_1724.method_5828(1.0F).method_1021(3.0D));
            return new class_243(ahead.field_1352, ahead.field_1351 + 1.0D, ahead.field_1350);
        }
        return class_243.field_1353;
    }

    /**
     * Returns a copy so callers can change the result without altering the stored brush.
     */
    public static ChimneySmokeEmitters.SmokeProfile placementProfile() {
        return brushProfile != null ? brushProfile.copy() : ChimneySmokeEmitters.SmokeProfile.fromSettings();
    }

    /**
     * The ghost preview exists only in PLACE mode with both a world and a player, and uses the
     * same target and profile that a click would place.
     */
    public static ChimneySmokeEmitters.Emitter previewEmitter() {
        if (mode != Mode.PLACE) {
            return null;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) {
            return null;
        }
        return ChimneySmokeEmitters.preview(targetPosition(), placementProfile());
    }

    /**
     * Returns true when the click is consumed. A missing access right still consumes the click and
     * shows the access message, while OFF mode or no world or player lets the click pass.
     */
    public static boolean handleRightClick() {
        if (mode == Mode.OFF) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return true;
        }

        return switch (mode) {
            // Unreachable after the early OFF return, but listed so the switch expression covers
            // every constant.
            case OFF -> false;
            case PLACE -> placeAtPreview();
            case EDIT -> selectForEditing();
            case DELETE -> deleteNearest();
        };
    }

    private static boolean placeAtPreview() {
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return true;
        }
        // Only a request is sent; no local emitter is created here, so the status reports that the
        // request was sent, not that placement succeeded.
        ServerBuilderClientNetworking.requestPlaceSmoke(targetPosition(), placementProfile());
        status = "Sent smoke placement request to server.";
        return true;
    }

    private static boolean selectForEditing() {
        class_310 client = class_310.method_1551();
        // Prefer the editable emitter picked by the overlay, then fall back to the nearest
        // emitter around the target position and finally around the player.
        ChimneySmokeEmitters.Emitter nearest = SmokeEmitterEditOverlay.pickEditableEmitter();
        if (nearest == null) {
            nearest = ChimneySmokeEmitters.nearest(targetPosition(), 3.0D);
        }
        if (nearest == null && client.field_1724 != null) {
            nearest = ChimneySmokeEmitters.nearest(client.field_1724.method_19538(), 5.0D);
        }
        // An emitter found by distance can still be one the overlay refuses to edit; in that case
        // the selection is left unchanged.
        if (nearest == null || !SmokeEmitterEditOverlay.canEditEmitter(nearest)) {
            status = "Aim at an editable emitter marker to select it.";
            return true;
        }
        select(nearest);
        // The selection is stored first, then opening the editor screen is handed to the client
        // executor instead of being done inline.
        client.execute(() -> client.method_1507(new ChimneySmokeLiveEditorScreen()));
        return true;
    }

    /**
     * Uses the same three-step search as editing, but gives separate messages for nothing found
     * and not permitted. On success it only sends a delete request and leaves the local emitter in
     * place.
     */
    private static boolean deleteNearest() {
        class_310 client = class_310.method_1551();
        ChimneySmokeEmitters.Emitter nearest = SmokeEmitterEditOverlay.pickEditableEmitter();
        if (nearest == null) {
            nearest = ChimneySmokeEmitters.nearest(targetPosition(), 3.0D);
        }
        if (nearest == null && client.field_1724 != null) {
            nearest = ChimneySmokeEmitters.nearest(client.field_1724.method_19538(), 5.0D);
        }
        if (nearest == null) {
            status = "Aim at a red emitter marker to remove it.";
            return true;
        }
        if (!SmokeEmitterEditOverlay.canEditEmitter(nearest)) {
            status = "You are not allowed to delete this smoke emitter.";
            return true;
        }
        if (ServerBuilderClientNetworking.canBuild()) {
            ServerBuilderClientNetworking.requestDeleteSmoke(nearest.id());
            status = "Sent delete request for " + ChimneySmokeEmitters.displayName(nearest) + ".";
            return true;
        }
        status = ServerBuilderClientNetworking.builderAccessMessage();
        ServerBuilderClientNetworking.showBuilderAccessMessage();
        return true;
    }

    /**
     * Uses a 5-unit radius around the target; when nothing is found, select(null) clears the
     * selection and says so.
     */
    public static void selectNearestToTarget() {
        select(ChimneySmokeEmitters.nearest(targetPosition(), 5.0D));
    }

    /**
     * Returns true only when a delete request was sent. The selection is cleared only in that case
     * and is kept after a permission or access refusal.
     */
    public static boolean deleteSelected() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "No selected emitter to delete.";
            return false;
        }
        String name = ChimneySmokeEmitters.displayName(selected);
        if (!SmokeEmitterEditOverlay.canEditEmitter(selected)) {
            status = "You are not allowed to delete this smoke emitter.";
            return false;
        }
        if (ServerBuilderClientNetworking.canBuild()) {
            ServerBuilderClientNetworking.requestDeleteSmoke(selected.id());
            status = "Sent delete request for " + name + ".";
            selectedEmitterId = -1L;
            return true;
        }
        status = ServerBuilderClientNetworking.builderAccessMessage();
        ServerBuilderClientNetworking.showBuilderAccessMessage();
        return false;
    }

    /**
     * The brush gets its own copy, so later edits to this emitter do not change the brush.
     */
    public static void useSelectedAsBrush() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "Select an emitter first.";
            return;
        }
        brushProfile = selected.profile().copy();
        status = "Copied " + ChimneySmokeEmitters.displayName(selected) + " settings to the brush.";
    }

    public static void useDefaultsAsBrush() {
        brushProfile = null;
        status = "Brush now follows current defaults.";
    }

    /**
     * Changes the selected emitter's profile in place and marks the emitter set as changed; no
     * server request is made here. With no custom brush, the current defaults are copied in.
     */
    public static void applyBrushToSelected() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "Select an emitter first.";
            return;
        }
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return;
        }
        selected.profile().copyFrom(placementProfile());
        ChimneySmokeEmitters.markChanged();
        status = "Applied brush settings to " + ChimneySmokeEmitters.displayName(selected) + ".";
    }

    /**
     * There is no canBuild check here because only the client defaults change; a brush left on
     * defaults then picks up these values on its next use.
     */
    public static void copySelectedToDefaults() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "Select an emitter first.";
            return;
        }
        ChimneySmokeSettings.applyProfile(selected.profile());
        status = "Copied " + ChimneySmokeEmitters.displayName(selected) + " settings to defaults.";
    }

    /**
     * Moves the local emitter to the current target point and marks the emitter set changed, after
     * the same access check as applying the brush.
     */
    public static void moveSelectedToTarget() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "Select an emitter first.";
            return;
        }
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return;
        }
        selected.setPos(targetPosition());
        ChimneySmokeEmitters.markChanged();
        status = "Moved " + ChimneySmokeEmitters.displayName(selected) + " to target position.";
    }

    public static boolean brushIsCustom() {
        return brushProfile != null;
    }

    /**
     * Nothing is drawn in OFF mode, when the client option flag field_1842 is set, or while the
     * live editor screen is open. Otherwise four lines are drawn at x 8, starting at y 30 and
     * spaced 10 apart.
     */
    public static void renderHud(class_332 context) {
        class_310 client = class_310.method_1551();
        if (mode == Mode.OFF || client.field_1690.field_1842 || client.field_1755 instanceof ChimneySmokeLiveEditorScreen) {
            return;
        }

        int x = 8;
        int y = 30;
        // The tag reads builder when the player can build, render only when the server is
        // available without build rights, and inactive otherwise.
        String access = ServerBuilderClientNetworking.canBuild() ? " [builder]" : ServerBuilderClientNetworking.serverAvailable() ? " [render only]" : " [inactive]";
        context.method_27535(client.field_1772, class_2561.method_43470("Sintel: " + mode.label() + access + (BuilderLiveEditState.smokeFreeCamera() ? " (free camera)" : "")), x, y, 0xE6D8FF);
        y += 10;
        String selected = selectedEmitter() == null ? "none" : ChimneySmokeEmitters.displayName(selectedEmitter());
        String hint = switch (mode) {
            case OFF -> "";
            case PLACE -> "Right click: place ghost preview";
            // In EDIT mode the hint depends on whether the live edit state is in free camera.
            case EDIT -> BuilderLiveEditState.smokeFreeCamera() ? "Right click: return to sliders" : "Right click: select nearest emitter and open settings";
            case DELETE -> "Right click: delete nearest emitter";
        };
        context.method_27535(client.field_1772, class_2561.method_43470(hint), x, y, 0xFFFFFF);
        y += 10;
        context.method_27535(client.field_1772, class_2561.method_43470("Selected: " + selected + "   Brush: " + (brushProfile == null ? "defaults" : "copied emitter settings")), x, y, 0xCFCFCF);
        y += 10;
        context.method_27535(client.field_1772, class_2561.method_43470(status), x, y, 0xB8FFB8);
    }
}
