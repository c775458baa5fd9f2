/*
 * Owns one offscreen framebuffer with a color texture whose format is fixed at construction. When
 * sceneDepthAttachment is set, it also holds a second R32F texture on color attachment 1, and
 * draws write to both attachments. ensureSize lazily builds or rebuilds every GL object at the
 * requested size, bind makes the framebuffer current with a matching viewport, and destroy frees
 * everything and zeroes the fields. The getters return 0 for objects not yet created or already
 * destroyed.
 */
package com.example.mathiasfabric.post;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_RED;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL11.glViewport;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT1;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL30.GL_R32F;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class ManagedRenderTarget {
  private final int internalFormat;
  private final int format;
  private final int type;
  private final int minMagFilter;
  private final boolean sceneDepthAttachment;

  private int framebuffer;
  private int texture;
  private int sceneDepthTexture;
  private int width;
  private int height;

  ManagedRenderTarget(int internalFormat, int format, int type, int minMagFilter) {
    this(internalFormat, format, type, minMagFilter, false);
  }

  ManagedRenderTarget(int internalFormat, int format, int type, int minMagFilter, boolean sceneDepthAttachment) {
    this.internalFormat = internalFormat;
    this.format = format;
    this.type = type;
    this.minMagFilter = minMagFilter;
    this.sceneDepthAttachment = sceneDepthAttachment;
  }

  void ensureSize(int width, int height) {
    // Sizes below 1 become 1, so a 0x0 request still builds a 1x1 target.
    width = Math.max(1, width);
    height = Math.max(1, height);
    // Returns early only when every needed object exists and the size is unchanged; any missing
    // object forces a full rebuild.
    if (framebuffer != 0 && texture != 0 && (!sceneDepthAttachment || sceneDepthTexture != 0) && this.width == width && this.height == height) return;
    // The old objects are freed first, so texture names handed out earlier are invalid after a
    // resize.
    destroy();
    this.width = width;
    this.height = height;

    texture = glGenTextures();
    glBindTexture(GL_TEXTURE_2D, texture);
    // This allocates storage with no initial data, so the content is undefined until something is
    // drawn into it.
    glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, 0L);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minMagFilter);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, minMagFilter);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

    if (sceneDepthAttachment) {
      sceneDepthTexture = glGenTextures();
      glBindTexture(GL_TEXTURE_2D, sceneDepthTexture);
      // Single-channel 32-bit float storage, nearest-filtered so its values are never blended
      // between texels.
      glTexImage2D(GL_TEXTURE_2D, 0, GL_R32F, width, height, 0, GL_RED, GL_FLOAT, 0L);
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    }
    glBindTexture(GL_TEXTURE_2D, 0);

    framebuffer = GL30.glGenFramebuffers();
    GL30.glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
    GL30.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
    if (sceneDepthAttachment) {
      GL30.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT1, GL_TEXTURE_2D, sceneDepthTexture, 0);
      // Both attachments are enabled, so fragment outputs 0 and 1 go to the color texture and the
      // R32F texture.
      GL20.glDrawBuffers(new int[] {GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1});
    } else {
      GL20.glDrawBuffers(GL_COLOR_ATTACHMENT0);
    }
    int status = GL30.glCheckFramebufferStatus(GL_FRAMEBUFFER);
    if (status != GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Managed render target FBO incomplete: " + status);
    // Leaves framebuffer 0 bound, not whichever one was bound before the call.
    GL30.glBindFramebuffer(GL_FRAMEBUFFER, 0);
  }

  /**
   * Also sets the viewport to this target's size, because binding a framebuffer does not change
   * the viewport.
   */
  void bind() {
    GL30.glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
    glViewport(0, 0, width, height);
  }

  int texture() {
    return texture;
  }

  int sceneDepthTexture() {
    return sceneDepthTexture;
  }

  int width() {
    return width;
  }

  int height() {
    return height;
  }

  /**
   * Calling this again does nothing harmful, since each object is deleted only while its name is
   * non-zero and every field is then reset to 0.
   */
  void destroy() {
    if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer);
    if (texture != 0) glDeleteTextures(texture);
    if (sceneDepthTexture != 0) glDeleteTextures(sceneDepthTexture);
    framebuffer = 0;
    texture = 0;
    sceneDepthTexture = 0;
    width = 0;
    height = 0;
  }
}
