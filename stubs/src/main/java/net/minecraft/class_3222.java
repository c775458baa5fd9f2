// Stand-in for Minecraft's ServerPlayerEntity (class_3222). Messages go to the client when it is
// this player, else they are printed as the player's chat.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import host.Launcher;

public class class_3222 extends class_1657 {
    public class_3244 field_13987;

    public class_3222(class_3218 world, GameProfile profile) {
        super(world, profile);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (field_13987 != null && field_13987.client() != null) field_13987.client().receiveMessage(message, overlay);
        else Launcher.print("[chat " + method_7334().getName() + "] " + message.getString());
    }

    @Override
    public boolean method_5687(int level) {
        return method_5682().method_3760().method_14569(method_7334()) ? 4 >= level : 0 >= level;
    }

    public void method_14251(class_3218 targetWorld, double x, double y, double z, float yaw, float pitch) {
        setWorld(targetWorld);
        method_5808(x, y, z, yaw, pitch);
        if (field_13987 != null && field_13987.client() != null) field_13987.client().receiveTeleport(targetWorld, x, y, z, yaw, pitch);
    }
}
