// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client end of the loopback
// connection; it applies what the server tells the client.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import host.Packet;

public class class_634 {
    public class_3244 server;
    public final Deque<Packet> inbound = new ArrayDeque<>();

    public void receiveMessage(class_2561 message, boolean overlay) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) client.field_1724.method_7353(message, overlay);
    }

    /** A teleport into another dimension gives the client a new world, as a respawn does. */
    public void receiveTeleport(class_1937 world, double x, double y, double z, float yaw, float pitch) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;
        if (!client.field_1687.method_27983().equals(world.method_27983())) {
            client.field_1687 = new class_638(world.method_27983());
            client.field_1687.setTimeOfDay(world.method_8532());
            client.field_1724.changeWorld(client.field_1687);
        }
        client.field_1724.method_5808(x, y, z, yaw, pitch);
    }
}
