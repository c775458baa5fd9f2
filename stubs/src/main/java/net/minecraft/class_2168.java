// Stand-in for Minecraft's ServerCommandSource (class_2168): the console (level 4) or a player.
// Feedback goes to the console's output or to the player's chat.
package net.minecraft;

import java.util.function.Supplier;

import host.Launcher;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_1297 entity;
    private final int level;

    public class_2168(MinecraftServer server, class_1297 entity, int level) {
        this.server = server;
        this.entity = entity;
        this.level = level;
    }

    public MinecraftServer method_9211() { return server; }
    public class_1297 method_9228() { return entity; }
    public boolean method_9259(int level) { return this.level >= level; }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output(feedback.get());
    }

    public void method_9213(class_2561 message) {
        output(message);
    }

    private void output(class_2561 message) {
        if (entity instanceof class_1657 player) player.method_7353(message, false);
        else Launcher.print(message.getString());
    }
}
