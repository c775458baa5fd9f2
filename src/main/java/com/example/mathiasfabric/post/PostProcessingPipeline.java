/*
 * Keeps render targets and ping-pong pairs by name, creating each on its first request and passing
 * the size to ensureSize on every request, and destroyAll frees them all.
 */
package com.example.mathiasfabric.post;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL30.GL_RGBA16F;

import java.util.HashMap;
import java.util.Map;

/** Pool of named transient render targets, created on demand and resized as needed. */
public final class PostProcessingPipeline {
  private final Map<String, ManagedRenderTarget> targets = new HashMap<>();
  private final Map<String, PingPongTarget> pingPongs = new HashMap<>();

  public void beginFrame(int fullWidth, int fullHeight) {}

  public ManagedRenderTarget target(String name, int width, int height) {
    // Plain targets are RGBA16F with linear filtering; the entry is created only once, so the name
    // keeps its first format.
    ManagedRenderTarget target = targets.computeIfAbsent(name, n -> new ManagedRenderTarget(GL_RGBA16F, GL_RGBA, GL_FLOAT, GL_LINEAR));
    target.ensureSize(width, height);
    return target;
  }

  public ManagedRenderTarget smokeTarget(String name, int width, int height) {
    // Uses the same map as target(), so each name yields whichever kind of target first created
    // it, with or without the R32F attachment.
    ManagedRenderTarget target = targets.computeIfAbsent(name, n -> new ManagedRenderTarget(GL_RGBA16F, GL_RGBA, GL_FLOAT, GL_NEAREST, true));
    target.ensureSize(width, height);
    return target;
  }

  public PingPongTarget pingPong(String name, int width, int height) {
    PingPongTarget ping = pingPongs.computeIfAbsent(name, n -> new PingPongTarget(GL_RGBA16F, GL_RGBA, GL_FLOAT, GL_LINEAR));
    // Resizing the pair also resets which buffer is read, so each request returns the first buffer
    // as the read side.
    ping.ensureSize(width, height);
    return ping;
  }

  public void destroyAll() {
    targets.values().forEach(ManagedRenderTarget::destroy);
    pingPongs.values().forEach(PingPongTarget::destroy);
    targets.clear();
    pingPongs.clear();
  }
}
