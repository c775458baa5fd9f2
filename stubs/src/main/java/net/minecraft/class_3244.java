// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): the server end of a player's
// connection. Players joined without the client (and so without the mod) have no client end.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import host.Packet;

public class class_3244 {
    public final class_3222 field_14140;
    private final class_634 client;
    public final Deque<Packet> inbound = new ArrayDeque<>();

    public class_3244(class_3222 player, class_634 client) {
        this.field_14140 = player;
        this.client = client;
    }

    public class_634 client() {
        return client;
    }
}
