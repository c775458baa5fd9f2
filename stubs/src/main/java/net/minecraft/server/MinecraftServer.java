// Stand-in for Minecraft's MinecraftServer: three worlds whose persistent states live under
// <run dir>/world, a player list, a command manager and a queue of server-thread tasks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5321;

public class MinecraftServer {
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final class_3312 userCache = new class_3312();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_2170 commandManager;
    private final boolean dedicated;

    public MinecraftServer(Path runDir, boolean dedicated) {
        this.dedicated = dedicated;
        Path save = runDir.resolve("world");
        // Always these three worlds, while Minecraft builds its worlds from the save's dimension
        // list.
        worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179, save.resolve("data")));
        worlds.put(class_1937.field_25180, new class_3218(this, class_1937.field_25180, save.resolve("DIM-1").resolve("data")));
        worlds.put(class_1937.field_25181, new class_3218(this, class_1937.field_25181, save.resolve("DIM1").resolve("data")));
        commandManager = new class_2170(dedicated ? class_2170.class_5364.field_25420 : class_2170.class_5364.field_25421, new net.minecraft.class_7157() {});
    }

    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); }
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }
    public Iterable<class_3218> method_3738() { return worlds.values(); }
    public class_3324 method_3760() { return playerManager; }
    public class_3312 method_3793() { return userCache; }
    public class_2170 method_3734() { return commandManager; }
    public boolean method_3816() { return dedicated; }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * SERVER_STARTING never fires here, unlike on a real server.
     */
    public void start() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void tick() {
        ServerPlayNetworking.receiveAll(this);
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        // START_SERVER_TICK never fires here, unlike under Fabric on a real server.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Fires SERVER_STOPPING, disconnects everyone, then saves every world's persistent states. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (class_3222 player : playerManager.method_14571().toArray(new class_3222[0])) playerManager.remove(player);
        // Saves only persistent states and never fires SERVER_STOPPED, both of which a real server
        // does.
        for (class_3218 world : worlds.values()) world.method_17983().method_125();
    }
}
