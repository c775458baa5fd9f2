// Stand-in for Minecraft's ClientPlayerEntity (class_746): chat lines and action-bar messages are
// printed by the launcher.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import host.Launcher;

public class class_746 extends class_742 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) class_310.method_1551().field_1705.method_1758(message, false);
        else Launcher.print("[chat " + method_7334().getName() + "] " + message.getString());
    }

    public void changeWorld(class_638 world) {
        setWorld(world);
    }
}
