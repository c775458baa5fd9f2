// Stand-in for Fabric API's ServerPlayNetworking over the loopback connection. A channel can be sent
// on only when the player's client registered a receiver for it; packets from the client are
// handed to the receivers when the server ticks.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import host.Packet;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static boolean hasReceiver(class_2960 channel) {
        return RECEIVERS.containsKey(channel);
    }

    public static boolean canSend(class_3222 player, class_2960 channel) {
        return player.field_13987 != null && player.field_13987.client() != null && ClientPlayNetworking.hasReceiver(channel);
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        // A player without a client handler gets nothing, with no error; Fabric API writes the
        // packet to the player's connection.
        if (player.field_13987 != null && player.field_13987.client() != null) {
            player.field_13987.client().inbound.add(new Packet(channel, PacketByteBufs.copyBytes(buf)));
        }
    }

    public static void receiveAll(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571().toArray(new class_3222[0])) {
            class_3244 handler = player.field_13987;
            for (Packet packet = handler.inbound.poll(); packet != null; packet = handler.inbound.poll()) {
                PlayChannelHandler receiver = RECEIVERS.get(packet.channel());
                // Receivers run here during the server tick; Fabric API calls them on the network
                // thread.
                if (receiver != null) receiver.receive(server, player, handler, new class_2540(packet.bytes()), (ch, buf) -> send(player, ch, buf));
            }
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
