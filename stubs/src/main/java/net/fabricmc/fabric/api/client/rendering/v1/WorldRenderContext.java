// Stand-in for Fabric API's WorldRenderContext: the frame's camera and matrices.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;

import org.joml.Matrix4f;

public interface WorldRenderContext {
    class_4184 camera();

    /** The view rotation; positions are drawn relative to the camera. */
    class_4587 matrixStack();

    Matrix4f projectionMatrix();

    class_638 world();

    float tickDelta();
}
