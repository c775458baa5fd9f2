package com.example.mathiasfabric.post;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;

/** Volumetric smoke post effect. Until it is written, nothing is drawn. */
public final class ChimneyPostProcessor {
  private ChimneyPostProcessor() {}

  public static void render(WorldRenderContext context) {}

  public static void resetTransientWorldState() {}
}
