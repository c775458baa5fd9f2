/*
 * Draws a small octahedron marker above each nearby emitter while the builder is in Editing or
 * Delete mode, and finds the emitter the player is looking at. On first use, render builds the
 * shader program and vertex array. It then saves the GL state it changes, draws one octahedron per
 * emitter with per-marker offset, size and colour uniforms, and restores that state. Hover picking
 * looks for the marker whose direction from the player's eyes is closest to the look vector.
 * canEditEmitter applies the client's copy of the edit rules, and pickEditableEmitter combines the
 * two.
 */
package com.example.mathiasfabric.client;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glBlendFunc;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL11.glViewport;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB;
import static org.lwjgl.opengl.GL14.glBlendFuncSeparate;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glGetAttribLocation;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1f;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUniform4f;
import static org.lwjgl.opengl.GL20.glUniformMatrix4fv;
import static org.lwjgl.opengl.GL20.glUseProgram;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;

import com.example.mathiasfabric.post.ChimneyPostProcessor;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Emitter markers for Editing and Delete modes, and the emitter the crosshair hovers. Markers sit
 * just above each emitter; editable ones are cyan, locked ones red, and every marker is red in
 * Delete mode. The hovered one is drawn larger and brighter.
 */
public final class SmokeEmitterEditOverlay {
    /**
     * A marker counts as hovered when the crosshair ray passes within 6 degrees of it.
     */
    private static final double HOVER_COS = Math.cos(Math.toRadians(6.0));
    /**
     * Markers sit 0.4 blocks above the emitter position, both for drawing and for hover picking.
     */
    private static final double MARKER_LIFT = 0.4;
    // Unit octahedron, eight faces of three vertices.
    private static final float[] OCTAHEDRON = {
            1, 0, 0, 0, 1, 0, 0, 0, 1,   0, 0, 1, 0, 1, 0, -1, 0, 0,
            -1, 0, 0, 0, 1, 0, 0, 0, -1,  0, 0, -1, 0, 1, 0, 1, 0, 0,
            1, 0, 0, 0, 0, 1, 0, -1, 0,   0, 0, 1, -1, 0, 0, 0, -1, 0,
            -1, 0, 0, 0, 0, -1, 0, -1, 0, 0, 0, -1, 1, 0, 0, 0, -1, 0
    };

    /**
     * A value of 0 means setUp has not run yet; render calls it the first time there is something
     * to draw.
     */
    private static int program;
    private static int vao;

    private SmokeEmitterEditOverlay() {
    }

    public static void render(WorldRenderContext context) {
        ChimneySmokeBuilder.Mode mode = ChimneySmokeBuilder.mode();
        if (mode != ChimneySmokeBuilder.Mode.EDIT && mode != ChimneySmokeBuilder.Mode.DELETE) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        class_243 camera = context.camera().method_19326();
        List<ChimneySmokeEmitters.Emitter> emitters = ChimneySmokeEmitters.visibleForCurrentWorld(camera, ChimneySmokeSettings.maxDistance, 0);
        // Returning here skips both the one-time setup and any GL state changes when no emitter is
        // in range.
        if (emitters.isEmpty()) return;
        // Hover is measured from the player's eyes, while the markers are drawn relative to the
        // camera.
        ChimneySmokeEmitters.Emitter hovered = hoveredEmitter();
        if (program == 0) setUp();

        // Everything changed below is captured first and restored at the end of the method.
        int oldProgram = glGetInteger(GL_CURRENT_PROGRAM);
        int oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int oldFramebuffer = glGetInteger(GL_FRAMEBUFFER_BINDING);
        int[] oldBlendFunc = {glGetInteger(GL_BLEND_SRC_RGB), glGetInteger(GL_BLEND_DST_RGB), glGetInteger(GL_BLEND_SRC_ALPHA), glGetInteger(GL_BLEND_DST_ALPHA)};
        boolean oldBlend = glIsEnabled(GL_BLEND);
        boolean oldDepth = glIsEnabled(GL_DEPTH_TEST);
        int[] oldViewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, oldViewport);

        client.method_1522().method_1235(true);
        glUseProgram(program);
        glBindVertexArray(vao);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_DEPTH_TEST);
        float[] matrix = new float[16];
        // The same array receives both matrices; glUniformMatrix4fv copies the values during the
        // call, so refilling the array for the view matrix does not affect the projection uniform.
        glUniformMatrix4fv(glGetUniformLocation(program, "ProjMat"), false, context.projectionMatrix().get(matrix));
        glUniformMatrix4fv(glGetUniformLocation(program, "ViewMat"), false, context.matrixStack().method_23760().method_23761().get(matrix));
        for (ChimneySmokeEmitters.Emitter emitter : emitters) {
            // Every marker is red in Delete mode; in Editing mode, only the markers the player
            // cannot edit are red.
            boolean red = mode == ChimneySmokeBuilder.Mode.DELETE || !canEditEmitter(emitter);
            boolean hover = hovered != null && hovered.id() == emitter.id();
            float boost = hover ? 1.0F : 0.75F;
            // Positions are sent relative to the camera, so the float uniform holds small offsets
            // rather than full world coordinates.
            class_243 offset = markerPos(emitter).method_1020(camera);
            glUniform3f(glGetUniformLocation(program, "Offset"), (float) offset.field_1352, (float) offset.field_1351, (float) offset.field_1350);
            glUniform1f(glGetUniformLocation(program, "Size"), hover ? 0.42F : 0.28F);
            // An editable marker that is not hovered gets (0.225, 0.675, 0.75) at alpha 0.8, and a
            // hovered red one gets (1.0, 0.25, 0.25) at alpha 0.95.
            glUniform4f(glGetUniformLocation(program, "Color"), red ? boost : 0.3F * boost, red ? 0.25F * boost : 0.9F * boost, red ? 0.25F * boost : boost, hover ? 0.95F : 0.8F);
            // 72 floats / 3 = 24 vertices, which is eight triangles.
            glDrawArrays(GL_TRIANGLES, 0, OCTAHEDRON.length / 3);
        }

        glUseProgram(oldProgram);
        glBindVertexArray(oldVao);
        // The four blend factors are restored separately, which covers a previous state where the
        // RGB and alpha factors differed.
        glBlendFuncSeparate(oldBlendFunc[0], oldBlendFunc[1], oldBlendFunc[2], oldBlendFunc[3]);
        // Blend and depth test are disabled again only if they were off before; otherwise the
        // enable calls above leave them as they were.
        if (!oldBlend) glDisable(GL_BLEND);
        if (!oldDepth) glDisable(GL_DEPTH_TEST);
        glBindFramebuffer(GL_FRAMEBUFFER, oldFramebuffer);
        glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
    }

    private static void setUp() {
        program = ChimneyPostProcessor.loadProgram("marker", "marker");
        vao = glGenVertexArrays();
        // The array buffer binding is saved because binding the new buffer replaces it; it is
        // restored after the vertex array is unbound.
        int oldBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        glBindVertexArray(vao);
        int buffer = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, buffer);
        glBufferData(GL_ARRAY_BUFFER, OCTAHEDRON, GL_STATIC_DRAW);
        int position = glGetAttribLocation(program, "Position");
        glEnableVertexAttribArray(position);
        // The vertex array records three floats per vertex from the buffer bound at this call,
        // with no stride or offset.
        glVertexAttribPointer(position, 3, GL_FLOAT, false, 0, 0L);
        glBindVertexArray(0);
        glBindBuffer(GL_ARRAY_BUFFER, oldBuffer);
    }

    private static class_243 markerPos(ChimneySmokeEmitters.Emitter emitter) {
        return emitter.pos().method_1019(new class_243(0.0, MARKER_LIFT, 0.0));
    }

    /**
     * The marker nearest the crosshair ray from the player's eyes, among the emitters of this
     * dimension within the smoke range; null when none lies inside the hover angle.
     */
    private static ChimneySmokeEmitters.Emitter hoveredEmitter() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return null;
        class_243 eye = client.field_1724.method_33571();
        class_243 look = client.field_1724.method_5828(1.0F);
        ChimneySmokeEmitters.Emitter best = null;
        double bestCos = HOVER_COS;
        for (ChimneySmokeEmitters.Emitter emitter : ChimneySmokeEmitters.visibleForCurrentWorld(eye, ChimneySmokeSettings.maxDistance, 0)) {
            class_243 toMarker = markerPos(emitter).method_1020(eye);
            double distance = toMarker.method_1033();
            // The dot product is divided only by the marker distance. A marker within 1.0E-4 of
            // the eyes counts as dead ahead, which avoids dividing by nearly zero.
            double cos = distance < 1.0E-4 ? 1.0 : toMarker.method_1026(look) / distance;
            // The search starts at HOVER_COS and needs a strictly larger cosine, so only markers
            // within 6 degrees can win, and the one at the smallest angle is kept.
            if (cos > bestCos) {
                best = emitter;
                bestCos = cos;
            }
        }
        return best;
    }

    public static boolean hasHoveredEditableEmitter() {
        return pickEditableEmitter() != null;
    }

    /**
     * The hovered emitter when the player may edit it, else null.
     */
    public static ChimneySmokeEmitters.Emitter pickEditableEmitter() {
        ChimneySmokeEmitters.Emitter hovered = hoveredEmitter();
        // canEditEmitter returns false for null, so no hovered emitter also gives null.
        return canEditEmitter(hovered) ? hovered : null;
    }

    /**
     * The client's mirror of ServerBuilderPermissions.canEdit: building must be allowed, then an
     * admin, public editing or the player's UUID among the editors lets the player edit.
     */
    public static boolean canEditEmitter(ChimneySmokeEmitters.Emitter emitter) {
        // Without build rights nothing is editable, even for an admin or a public emitter.
        if (emitter == null || !ServerBuilderClientNetworking.canBuild()) return false;
        if (ServerBuilderClientNetworking.isAdmin() || emitter.publicEditable()) return true;
        class_310 client = class_310.method_1551();
        // The editors set holds tokens, so only a non-pending editor's UUID can match; a
        // "pending:" token never equals a UUID.
        return client.field_1724 != null && emitter.editors().contains(client.field_1724.method_5667().toString());
    }
}
