// Stand-in for Minecraft's Camera (class_4184): at the player's eyes, facing as the player does.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private final class_243 pos;
    private final float yaw;
    private final float pitch;

    public class_4184(class_243 pos, float yaw, float pitch) {
        this.pos = pos;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public class_243 method_19326() { return pos; }
    public float method_19330() { return yaw; }
    public float method_19329() { return pitch; }

    public Quaternionf method_23767() {
        return new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0.0F);
    }
}
