// Stand-in for Minecraft's World (class_1937): a dimension key, a side and the time of day.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 {
    public static final class_5321<class_1937> field_25179 = key("overworld");
    public static final class_5321<class_1937> field_25180 = key("the_nether");
    public static final class_5321<class_1937> field_25181 = key("the_end");

    public final boolean field_9236;
    private final class_5321<class_1937> registryKey;
    private long timeOfDay = 1000L;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.registryKey = registryKey;
        this.field_9236 = isClient;
    }

    private static class_5321<class_1937> key(String path) {
        return class_5321.method_29179(class_7924.field_41223, new class_2960(path));
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    public long method_8532() {
        return timeOfDay;
    }

    /** Fraction of the day since noon: 0 at noon (time 6000), 0.5 at midnight. */
    public float method_30274(float tickDelta) {
        double days = timeOfDay / 24000.0 - 0.25;
        return (float) (days - Math.floor(days));
    }

    public void setTimeOfDay(long time) {
        this.timeOfDay = time;
    }

    public MinecraftServer method_8503() {
        return null;
    }
}
