/*
 * Copies the color content of a class_276 framebuffer into one shared, mipmapped RGBA8 texture and
 * returns its GL name. The texture and its size live in static fields, so all callers reuse the
 * same texture, and it is rebuilt only when the requested size changes. copyRegion saves the
 * current framebuffer, 2D texture and read-buffer bindings, copies, rebuilds the mip chain and
 * then puts the bindings back.
 */
package com.example.mathiasfabric.post;

import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR;
import static org.lwjgl.opengl.GL11.GL_READ_BUFFER;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glCopyTexSubImage2D;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glReadBuffer;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL30;

public final class ColorCopyTexture {
  private static int texture = 0;
  private static int width = 0;
  private static int height = 0;

  private ColorCopyTexture() {}

  public static int copy(class_276 framebuffer, int w, int h) {
    return copyRegion(framebuffer, w, h, 0, 0, w, h);
  }

  public static int copyRegion(class_276 framebuffer, int w, int h, int x, int y, int copyW, int copyH) {
    // Returns 0 without touching GL state for a non-positive size or when method_30277() is 0, and
    // any texture from an earlier call is kept as it was.
    if (w <= 0 || h <= 0 || copyW <= 0 || copyH <= 0 || framebuffer.method_30277() == 0) return 0;

    int oldFbo = glGetInteger(GL_FRAMEBUFFER_BINDING);
    int oldTex = glGetInteger(GL_TEXTURE_BINDING_2D);
    int oldRead = glGetInteger(GL_READ_BUFFER);

    ensure(w, h);
    // The start is clamped into the texture and the extent to what fits after it, e.g. w=100,
    // x=90, copyW=30 gives srcX=90 and dstW=10.
    int srcX = Math.max(0, Math.min(w - 1, x));
    int srcY = Math.max(0, Math.min(h - 1, y));
    int dstW = Math.max(0, Math.min(copyW, w - srcX));
    int dstH = Math.max(0, Math.min(copyH, h - srcY));
    if (dstW <= 0 || dstH <= 0) {
      glReadBuffer(oldRead);
      glBindTexture(GL_TEXTURE_2D, oldTex);
      glBindFramebuffer(GL_FRAMEBUFFER, oldFbo);
      return texture;
    }

    framebuffer.method_1235(false);
    glReadBuffer(GL_COLOR_ATTACHMENT0);
    glBindTexture(GL_TEXTURE_2D, texture);
    // Source and destination offsets are the same, so the region lands at the same pixel position
    // it had in the framebuffer.
    glCopyTexSubImage2D(GL_TEXTURE_2D, 0, srcX, srcY, srcX, srcY, dstW, dstH);
    // Every mip level is regenerated from level 0 after each copy, even a partial one.
    GL30.glGenerateMipmap(GL_TEXTURE_2D);

    glReadBuffer(oldRead);
    glBindTexture(GL_TEXTURE_2D, oldTex);
    glBindFramebuffer(GL_FRAMEBUFFER, oldFbo);
    return texture;
  }

  private static void ensure(int w, int h) {
    // A matching size reuses the texture; otherwise the old one is deleted and new storage is
    // allocated, whose content is undefined until the next copy.
    if (texture != 0 && width == w && height == h) return;
    if (texture != 0) glDeleteTextures(texture);
    width = w;
    height = h;
    texture = glGenTextures();
    glBindTexture(GL_TEXTURE_2D, texture);
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, 0L);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    // Caps the chain at the level where the larger side reaches 1 pixel, so generated mipmaps form
    // a complete chain.
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, maxMipLevel(w, h));
    glBindTexture(GL_TEXTURE_2D, 0);
  }

  /**
   * Returns -1 before any texture exists, otherwise the highest mip level index as a float.
   */
  public static float averageMipLevel() {
    if (width <= 0 || height <= 0) return -1.0f;
    return maxMipLevel(width, height);
  }

  /**
   * Gives the index of the highest set bit of the larger side: for 1920x1080, 1920 has 21 leading
   * zeros, giving 10, and 1920 >> 10 is 1.
   */
  private static int maxMipLevel(int w, int h) {
    int size = Math.max(1, Math.max(w, h));
    return 31 - Integer.numberOfLeadingZeros(size);
  }
}
