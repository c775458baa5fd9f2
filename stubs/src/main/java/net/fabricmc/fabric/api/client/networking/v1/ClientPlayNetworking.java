// Stand-in for Fabric API's ClientPlayNetworking over the loopback connection. Packets from the
// server are handed to the receivers when the client ticks.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import host.Packet;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static boolean hasReceiver(class_2960 channel) {
        return RECEIVERS.containsKey(channel);
    }

    public static boolean canSend(class_2960 channel) {
        return class_310.method_1551().method_1562() != null && ServerPlayNetworking.hasReceiver(channel);
    }

    public static void send(class_2960 channel, class_2540 buf) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) throw new IllegalStateException("Cannot send packets when not in game!");
        handler.server.inbound.add(new Packet(channel, PacketByteBufs.copyBytes(buf)));
    }

    public static void receiveAll(class_310 client) {
        class_634 handler = client.method_1562();
        if (handler == null) return;
        for (Packet packet = handler.inbound.poll(); packet != null && client.method_1562() == handler; packet = handler.inbound.poll()) {
            PlayChannelHandler receiver = RECEIVERS.get(packet.channel());
            // Receivers run here on the ticking client thread; Fabric API calls them on the
            // network thread.
            if (receiver != null) receiver.receive(client, handler, new class_2540(packet.bytes()), ClientPlayNetworking::send);
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
