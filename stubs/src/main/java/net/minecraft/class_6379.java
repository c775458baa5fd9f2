// Stand-in for Minecraft's Selectable (class_6379): narration is not part of the stand-in.
package net.minecraft;

public interface class_6379 {
}
