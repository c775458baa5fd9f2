// Stand-in for Minecraft's ServerWorld (class_3218): each world keeps its persistent states in its
// own data folder.
package net.minecraft;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_26 persistentStateManager;

    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey, Path dataDir) {
        super(registryKey, false);
        this.server = server;
        this.persistentStateManager = new class_26(dataDir);
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }
}
