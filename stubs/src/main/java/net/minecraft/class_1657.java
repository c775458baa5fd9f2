// Stand-in for Minecraft's PlayerEntity (class_1657).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world, profile.getId(), profile.getName());
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }

    public abstract void method_7353(class_2561 message, boolean overlay);
}
