// Stand-in host: one custom payload in flight, copied as bytes.
package host;

import net.minecraft.class_2960;

public record Packet(class_2960 channel, byte[] bytes) {
}
