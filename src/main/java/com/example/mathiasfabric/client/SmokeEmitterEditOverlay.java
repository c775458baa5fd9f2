package com.example.mathiasfabric.client;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_310;

/**
 * Emitter markers for Editing and Delete modes. Until it is written, nothing is drawn or hovered.
 */
public final class SmokeEmitterEditOverlay {
    private SmokeEmitterEditOverlay() {
    }

    public static void render(WorldRenderContext context) {}
    public static boolean hasHoveredEditableEmitter() { return false; }
    public static ChimneySmokeEmitters.Emitter pickEditableEmitter() { return null; }
    /**
     * The client's mirror of ServerBuilderPermissions.canEdit: building must be allowed, then an
     * admin, public editing or the player's UUID among the editors lets the player edit.
     */
    public static boolean canEditEmitter(ChimneySmokeEmitters.Emitter emitter) {
        if (emitter == null || !ServerBuilderClientNetworking.canBuild()) return false;
        if (ServerBuilderClientNetworking.isAdmin() || emitter.publicEditable()) return true;
        class_310 client = class_310.method_1551();
        return client.field_1724 != null && emitter.editors().contains(client.field_1724.method_5667().toString());
    }
}
