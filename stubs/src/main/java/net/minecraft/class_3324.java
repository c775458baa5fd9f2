// Stand-in for Minecraft's PlayerManager (class_3324): the online players and the ops. Players
// join at the world spawn; one joined with a client gets the loopback connection.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_7334().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) return player;
        }
        return null;
    }

    public List<class_3222> method_14571() {
        return players;
    }

    /**
     * Only the op set counts here; Minecraft also admits the singleplayer host when commands are
     * allowed.
     */
    public boolean method_14569(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /**
     * Stores only the id; Minecraft also records an op level, saves the list and resends commands.
     */
    public void method_14582(GameProfile profile) {
        ops.add(profile.getId());
    }

    public class_3222 connect(GameProfile profile, class_634 client) {
        class_3222 player = new class_3222(server.method_30002(), profile);
        player.method_5808(0.5, 64.0, 0.5, 0.0F, 0.0F);
        player.field_13987 = new class_3244(player, client);
        if (client != null) client.server = player.field_13987;
        players.add(player);
        server.method_3793().method_14508(profile);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, (channel, buf) -> ServerPlayNetworking.send(player, channel, buf), server);
        return player;
    }

    public void remove(class_3222 player) {
        if (player.field_13987.client() != null) class_310.method_1551().disconnected();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        players.remove(player);
    }
}
