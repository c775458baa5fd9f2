/*
 * Copies the depth content of a class_276 framebuffer into one shared static GL_DEPTH_COMPONENT24
 * texture and returns its GL name, recreating the texture only when the requested size changes.
 * copyRegion saves the framebuffer and 2D texture bindings, calls method_1235(false) on the
 * source, copies the clamped region with glCopyTexSubImage2D and restores both bindings. The
 * texture has no mipmaps and uses nearest filtering, so it holds and returns raw depth values.
 */
package com.example.mathiasfabric.post;

import static org.lwjgl.opengl.GL11.GL_DEPTH_COMPONENT;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_NONE;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glCopyTexSubImage2D;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT24;
import static org.lwjgl.opengl.GL14.GL_TEXTURE_COMPARE_MODE;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;

import net.minecraft.class_276;

public final class DepthCopyTexture {
  private static int texture = 0;
  private static int width = 0;
  private static int height = 0;

  private DepthCopyTexture() {}

  /** Copies the full depth attachment into a dedicated sampleable depth texture. */
  public static int copy(class_276 framebuffer, int w, int h) {
    return copyRegion(framebuffer, w, h, 0, 0, w, h);
  }

  public static int copyRegion(class_276 framebuffer, int w, int h, int x, int y, int copyW, int copyH) {
    // Returns 0 for non-positive sizes or when method_30278() is 0, leaving any earlier texture as
    // it was.
    if (w <= 0 || h <= 0 || copyW <= 0 || copyH <= 0 || framebuffer.method_30278() == 0) return 0;

    int oldFbo = glGetInteger(GL_FRAMEBUFFER_BINDING);
    int oldTex = glGetInteger(GL_TEXTURE_BINDING_2D);
    ensure(w, h);

    // Clamping keeps the copy inside the texture: with h=720, y=700 and copyH=50, srcY becomes 700
    // and dstH becomes 20.
    int srcX = Math.max(0, Math.min(w - 1, x));
    int srcY = Math.max(0, Math.min(h - 1, y));
    int dstW = Math.max(0, Math.min(copyW, w - srcX));
    int dstH = Math.max(0, Math.min(copyH, h - srcY));
    if (dstW <= 0 || dstH <= 0) {
      glBindTexture(GL_TEXTURE_2D, oldTex);
      glBindFramebuffer(GL_FRAMEBUFFER, oldFbo);
      return texture;
    }

    framebuffer.method_1235(false);
    glBindTexture(GL_TEXTURE_2D, texture);
    // Matching source and target offsets keep each texel at the same position as its framebuffer
    // pixel.
    glCopyTexSubImage2D(GL_TEXTURE_2D, 0, srcX, srcY, srcX, srcY, dstW, dstH);

    glBindTexture(GL_TEXTURE_2D, oldTex);
    glBindFramebuffer(GL_FRAMEBUFFER, oldFbo);
    return texture;
  }

  private static void ensure(int w, int h) {
    // A size match reuses the texture; otherwise it is deleted and reallocated, with undefined
    // content until the next copy fills it.
    if (texture != 0 && width == w && height == h) return;
    if (texture != 0) glDeleteTextures(texture);
    width = w;
    height = h;
    texture = glGenTextures();
    glBindTexture(GL_TEXTURE_2D, texture);
    // The zero data pointer allocates storage only, and GL_FLOAT here just describes the absent
    // client data.
    glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT24, w, h, 0, GL_DEPTH_COMPONENT, GL_FLOAT, 0L);
    // Nearest filtering returns single stored depths and never blends neighbouring ones.
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    // With compare mode off, samplers return the stored depth value rather than a comparison
    // result.
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, GL_NONE);
    glBindTexture(GL_TEXTURE_2D, 0);
  }
}
