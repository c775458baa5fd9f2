// Stand-in for Fabric API's PacketByteBufs.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;

public final class PacketByteBufs {
    private PacketByteBufs() {
    }

    public static class_2540 create() {
        return new class_2540();
    }

    /** What crosses the connection: the readable bytes, copied. */
    public static byte[] copyBytes(class_2540 buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }
}
