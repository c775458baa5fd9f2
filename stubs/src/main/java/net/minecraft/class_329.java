// Stand-in for Minecraft's InGameHud (class_329): action-bar messages are printed.
package net.minecraft;

import host.Launcher;

public class class_329 {
    public void method_1758(class_2561 message, boolean tinted) {
        Launcher.print("[overlay] " + message.getString());
    }
}
