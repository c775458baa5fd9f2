// Stand-in for Minecraft's Entity (class_1297): position, facing, world and identity.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private final UUID uuid;
    private final String name;
    private class_1937 world;
    private class_243 pos = class_243.field_1353;
    private float yaw;
    private float pitch;

    protected class_1297(class_1937 world, UUID uuid, String name) {
        this.world = world;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID method_5667() { return uuid; }
    public class_2561 method_5477() { return class_2561.method_43470(name); }
    public class_243 method_19538() { return pos; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public class_1937 method_37908() { return world; }
    /**
     * Eye height is a fixed 1.62 for every entity and pose, while Minecraft takes it from the
     * entity's type and pose.
     */
    public class_243 method_33571() { return pos.method_1019(new class_243(0, 1.62, 0)); }

    public MinecraftServer method_5682() {
        return world instanceof class_3218 serverWorld ? serverWorld.method_8503() : null;
    }

    public boolean method_5687(int level) {
        return false;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.pos = new class_243(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    protected void setWorld(class_1937 world) {
        this.world = world;
    }

    /** The unit vector the entity looks along, from its pitch and yaw in degrees. */
    public class_243 method_5828(float tickDelta) {
        // tickDelta is ignored here: the current pitch and yaw are used, with no interpolation
        // from the previous tick.
        double f = Math.toRadians(pitch), g = Math.toRadians(-yaw);
        return new class_243(Math.sin(g) * Math.cos(f), -Math.sin(f), Math.cos(g) * Math.cos(f));
    }
}
