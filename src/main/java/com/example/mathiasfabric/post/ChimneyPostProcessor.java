/*
 * Draws chimney smoke after the world: render gathers the visible emitters plus the placement
 * ghost and sorts them by e.pos().method_1025(camera). It buckets them by the factor from
 * downsampleFor, runs the smoke program over batches of at most MAX_EMITTERS per bucket, and
 * composites each bucket's last batch onto framebuffer. setUpMarch fills the per-batch uniforms
 * and bindTexture the samplers, both on whichever program is in use. Every GL setting render
 * touches is read first and put back at the end. The two programs and the empty vertex array are
 * static, built on the first frame that has emitters.
 */
package com.example.mathiasfabric.post;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glBlendFunc;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGetBoolean;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL11.glViewport;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_3D;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_BINDING_3D;
import static org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB;
import static org.lwjgl.opengl.GL14.glBlendFuncSeparate;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1f;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUniform2f;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUniform4f;
import static org.lwjgl.opengl.GL20.glUniform4fv;
import static org.lwjgl.opengl.GL20.glUniformMatrix4fv;
import static org.lwjgl.opengl.GL20.glUseProgram;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;

import com.example.mathiasfabric.client.ChimneySmokeBuilder;
import com.example.mathiasfabric.client.ChimneySmokeEmitters;
import com.example.mathiasfabric.client.ChimneySmokeSettings;
import com.example.mathiasfabric.client.ClientEffectTime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Volumetric chimney smoke, drawn over the world after it is rendered. The visible emitters (and
 * the placement ghost) are grouped by resolution tier; each tier is raymarched into its own smoke
 * target, nearest emitters first and MAX_EMITTERS at a time, then brought up to full size and
 * blended over the main framebuffer.
 */
public final class ChimneyPostProcessor {
  /** Must equal MAX_EMITTERS in smoke.fsh. */
  private static final int MAX_EMITTERS = 8;
  /**
   * Owns the smoke targets by name across frames: beginFrame is called with the framebuffer size
   * on each rendered frame, and destroyAll drops every target when the world is reset.
   */
  private static final PostProcessingPipeline PIPELINE = new PostProcessingPipeline();

  /**
   * Zero means nothing is loaded yet; this program, compositeProgram and emptyVao are created
   * together in render.
   */
  private static int smokeProgram;
  private static int compositeProgram;
  private static int emptyVao;

  private ChimneyPostProcessor() {}

  /**
   * Returns before any GL call when smoke is disabled, world is null or no emitter is found, so
   * those frames leave GL state untouched.
   */
  public static void render(WorldRenderContext context) {
    class_310 client = class_310.method_1551();
    class_638 world = client.field_1687;
    if (!ChimneySmokeSettings.enabled || world == null) return;
    class_243 camera = context.camera().method_19326();
    // Copied into a new list so the ghost can be added and the list sorted here.
    List<ChimneySmokeEmitters.Emitter> emitters = new ArrayList<>(ChimneySmokeEmitters.visibleForCurrentWorld(camera, ChimneySmokeSettings.maxDistance, ChimneySmokeSettings.maxEmitters));
    ChimneySmokeEmitters.Emitter ghost = ChimneySmokeBuilder.previewEmitter();
    if (ghost != null) emitters.add(ghost);
    if (emitters.isEmpty()) return;
    // Sorting happens before bucketing, so each tier's list keeps this order and its MAX_EMITTERS
    // batches are taken in it.
    emitters.sort(Comparator.comparingDouble(e -> e.pos().method_1025(camera)));
    // Finest tier first: adaptive tiers get finer with distance, so the tiers blend back to front.
    Map<Integer, List<ChimneySmokeEmitters.Emitter>> tiers = new TreeMap<>();
    for (ChimneySmokeEmitters.Emitter emitter : emitters) {
      // The TreeMap yields factors in ascending order: emitters that get 16, 4 and 1 are drawn as
      // tier 1, then 4, then 16. In a non-adaptive mode every emitter gets the same factor, so
      // there is a single tier.
      tiers.computeIfAbsent(downsampleFor(emitter, camera), k -> new ArrayList<>()).add(emitter);
    }

    // The viewport, both framebuffer bindings, the program, vertex array, active unit, texture
    // bindings, blend, depth and cull settings are read here so they can be restored after the
    // passes.
    int[] viewport = new int[4];
    glGetIntegerv(GL_VIEWPORT, viewport);
    int drawFramebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
    int readFramebuffer = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
    int program = glGetInteger(GL_CURRENT_PROGRAM);
    int vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
    int activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
    // Units 0 to 4 are the ones the smoke pass binds; both the 2D and the 3D binding are saved per
    // unit because unit 0 gets the 3D noise texture.
    int[][] textures = new int[5][2];
    for (int unit = 0; unit < textures.length; unit++) {
      glActiveTexture(GL_TEXTURE0 + unit);
      textures[unit][0] = glGetInteger(GL_TEXTURE_BINDING_2D);
      textures[unit][1] = glGetInteger(GL_TEXTURE_BINDING_3D);
    }
    // Saved as four separate factors so glBlendFuncSeparate can restore a split RGB/alpha setup,
    // which the single glBlendFunc of the composite would otherwise overwrite.
    int[] blendFunc = {glGetInteger(GL_BLEND_SRC_RGB), glGetInteger(GL_BLEND_DST_RGB), glGetInteger(GL_BLEND_SRC_ALPHA), glGetInteger(GL_BLEND_DST_ALPHA)};
    boolean blend = glIsEnabled(GL_BLEND);
    boolean depthTest = glIsEnabled(GL_DEPTH_TEST);
    boolean cullFace = glIsEnabled(GL_CULL_FACE);
    boolean depthMask = glGetBoolean(GL_DEPTH_WRITEMASK);

    // A missing or failing shader throws here, on the first frame that has emitters.
    if (smokeProgram == 0) {
      smokeProgram = loadProgram("fullscreen", "smoke");
      compositeProgram = loadProgram("fullscreen", "composite");
      emptyVao = glGenVertexArrays();
    }
    class_276 framebuffer = client.method_1522();
    int width = framebuffer.field_1480;
    int height = framebuffer.field_1477;
    PIPELINE.beginFrame(width, height);
    // Both copies are taken once, before any smoke is drawn, so every tier reads the scene without
    // the smoke of tiers composited earlier in this frame.
    int sceneDepth = DepthCopyTexture.copy(framebuffer, width, height);
    int sceneColor = ColorCopyTexture.copy(framebuffer, width, height);
    // The matrices are copied first because JOML's invert works in place and would otherwise
    // change the context's own matrices.
    Matrix4f invProjection = new Matrix4f(context.projectionMatrix()).invert();
    Matrix4f invView = new Matrix4f(context.matrixStack().method_23760().method_23761()).invert();
    // The horizon band is clamped to the draw distance and kept at least one unit wide: with
    // maxDistance 128, start 200 and end 300, it becomes 128 and max(128, 129) = 129; start 64 and
    // end 96 stay as they are.
    float horizonStart = Math.min(ChimneySmokeSettings.horizonBlendStart, ChimneySmokeSettings.maxDistance);
    float horizonEnd = Math.max(Math.min(ChimneySmokeSettings.horizonBlendEnd, ChimneySmokeSettings.maxDistance), horizonStart + 1.0F);

    // Each draw below submits three vertices with no attribute buffers, so only an empty vertex
    // array object needs binding.
    glBindVertexArray(emptyVao);
    // With depth testing, culling and depth writes off, the fullscreen triangles cover every pixel
    // and leave the depth buffer unchanged.
    glDisable(GL_DEPTH_TEST);
    glDisable(GL_CULL_FACE);
    glDepthMask(false);
    for (Map.Entry<Integer, List<ChimneySmokeEmitters.Emitter>> tier : tiers.entrySet()) {
      int factor = tier.getKey();
      // Ceiling division, so the target covers the whole screen: width 1920 at factor 16 gives
      // 120, width 1921 gives 121.
      int w = (width + factor - 1) / factor;
      int h = (height + factor - 1) / factor;
      // Reset per tier, so the first batch of each tier runs with no previous target and HasPrev
      // 0.
      ManagedRenderTarget previous = null;
      List<ChimneySmokeEmitters.Emitter> list = tier.getValue();
      for (int start = 0; start < list.size(); start += MAX_EMITTERS) {
        // Batches alternate between two targets, each reading what the last one wrote.
        ManagedRenderTarget target = PIPELINE.smokeTarget("smoke_" + factor + (start / MAX_EMITTERS % 2 == 0 ? "_a" : "_b"), w, h);
        // Blending is off so each batch's output replaces the target's contents; earlier batches
        // reach it only through the PrevSmoke and PrevDepth inputs.
        glDisable(GL_BLEND);
        target.bind();
        glUseProgram(smokeProgram);
        // The end index is clamped so the last batch holds only the remaining emitters, never more
        // than MAX_EMITTERS.
        setUpMarch(list.subList(start, Math.min(list.size(), start + MAX_EMITTERS)), camera, world, factor, invProjection, invView, width, height, horizonStart, horizonEnd);
        bindTexture(0, GL_TEXTURE_3D, SmokeNoiseTexture.texture(), "Noise", smokeProgram);
        bindTexture(1, GL_TEXTURE_2D, sceneDepth, "SceneDepth", smokeProgram);
        bindTexture(2, GL_TEXTURE_2D, sceneColor, "SceneColor", smokeProgram);
        // Texture 0 leaves the unit empty for the first batch; HasPrev tells the shader whether
        // these two inputs hold anything.
        bindTexture(3, GL_TEXTURE_2D, previous == null ? 0 : previous.texture(), "PrevSmoke", smokeProgram);
        bindTexture(4, GL_TEXTURE_2D, previous == null ? 0 : previous.sceneDepthTexture(), "PrevDepth", smokeProgram);
        glUniform1i(glGetUniformLocation(smokeProgram, "HasPrev"), previous == null ? 0 : 1);
        glDrawArrays(GL_TRIANGLES, 0, 3);
        previous = target;
      }

      framebuffer.method_1235(true);
      glEnable(GL_BLEND);
      // Premultiplied-alpha blending: the result is smoke colour plus the scene times one minus
      // smoke alpha, so a smoke alpha of 0.25 keeps 75% of what was already there.
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      glUseProgram(compositeProgram);
      glUniformMatrix4fv(glGetUniformLocation(compositeProgram, "InvProjMat"), false, invProjection.get(new float[16]));
      glUniform1f(glGetUniformLocation(compositeProgram, "HorizonStart"), horizonStart);
      glUniform1f(glGetUniformLocation(compositeProgram, "HorizonEnd"), horizonEnd);
      // previous is never null here, since computeIfAbsent only creates a tier when it adds an
      // emitter; it holds the last batch, which has read every earlier batch of the tier.
      bindTexture(0, GL_TEXTURE_2D, previous.texture(), "Smoke", compositeProgram);
      bindTexture(1, GL_TEXTURE_2D, previous.sceneDepthTexture(), "SmokeDepth", compositeProgram);
      bindTexture(2, GL_TEXTURE_2D, sceneDepth, "SceneDepth", compositeProgram);
      glDrawArrays(GL_TRIANGLES, 0, 3);
    }

    // Both the 2D and the 3D binding of each saved unit are put back, then the saved active unit
    // is reselected.
    for (int unit = textures.length - 1; unit >= 0; unit--) {
      glActiveTexture(GL_TEXTURE0 + unit);
      glBindTexture(GL_TEXTURE_2D, textures[unit][0]);
      glBindTexture(GL_TEXTURE_3D, textures[unit][1]);
    }
    glActiveTexture(activeTexture);
    glBlendFuncSeparate(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3]);
    // Blend is always on after the tiers, and depth test and culling always off, so each is only
    // switched when its saved value differs.
    if (!blend) glDisable(GL_BLEND);
    if (depthTest) glEnable(GL_DEPTH_TEST);
    if (cullFace) glEnable(GL_CULL_FACE);
    glDepthMask(depthMask);
    glUseProgram(program);
    glBindVertexArray(vao);
    glBindFramebuffer(GL_READ_FRAMEBUFFER, readFramebuffer);
    glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
    glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
  }

  /**
   * Frees the smoke targets, so the next world starts with fresh ones. Called every client tick
   * while there is no world.
   */
  public static void resetTransientWorldState() {
    PIPELINE.destroyAll();
  }

  /**
   * The downsample factor an emitter is marched at. In ADAPTIVE mode it comes from the camera's
   * distance outside the profile's radius/height bounds (0 inside): 1/16 up to the sixteenth
   * distance, then 1/8, 1/4 and 1/2, and full resolution beyond the half distance. The ghost
   * never gets more than 1/4. Other modes use their own factor for every emitter.
   */
  private static int downsampleFor(ChimneySmokeEmitters.Emitter emitter, class_243 camera) {
    // Non-adaptive modes return one factor for every emitter, the ghost included, without the
    // ghost's cap.
    if (ChimneySmokeSettings.resolutionMode != ChimneySmokeSettings.ResolutionMode.ADAPTIVE) return ChimneySmokeSettings.downsample();
    ChimneySmokeEmitters.SmokeProfile profile = emitter.profile();
    // The larger of the two radii bounds the plume as an upright cylinder whether it widens or
    // narrows towards the top.
    double radius = Math.max(profile.effectiveBaseRadius(), profile.effectiveTopRadius());
    // Horizontal and vertical gaps to that cylinder are zero when the camera is within it on that
    // axis. With radius 2, the camera 10 blocks from the axis and 3 above the top gives 8 and 3,
    // so outside is about 8.54.
    double horizontal = Math.max(0.0, Math.hypot(camera.field_1352 - emitter.x(), camera.field_1350 - emitter.z()) - radius);
    double vertical = Math.max(0.0, Math.max(emitter.y() - camera.field_1351, camera.field_1351 - (emitter.y() + profile.effectiveHeight())));
    double outside = Math.hypot(horizontal, vertical);
    // Thresholds are checked in this order and the first one the distance is within wins; a camera
    // inside the bounds (distance 0) gets 16 whenever the sixteenth distance is at least 0.
    int factor = outside <= ChimneySmokeSettings.adaptiveSixteenthDistance ? 16
        : outside <= ChimneySmokeSettings.adaptiveEighthDistance ? 8
        : outside <= ChimneySmokeSettings.adaptiveQuarterDistance ? 4
        : outside <= ChimneySmokeSettings.adaptiveHalfDistance ? 2 : 1;
    // Factors 1 and 2 become 4 for the ghost; 4, 8 and 16 stay.
    return emitter.transientPreview() ? Math.max(factor, 4) : factor;
  }

  /**
   * Fills six vec4 arrays per batch, each with four floats per emitter, and sets them on
   * smokeProgram, which must already be in use. Slots past batch.size() stay zero, and
   * EmitterCount tells the shader how many are valid. A batch longer than MAX_EMITTERS would
   * overflow the arrays; render's subList keeps it at most MAX_EMITTERS.
   */
  private static void setUpMarch(List<ChimneySmokeEmitters.Emitter> batch, class_243 camera, class_638 world, int factor,
      Matrix4f invProjection, Matrix4f invView, int width, int height, float horizonStart, float horizonEnd) {
    float[] pos = new float[MAX_EMITTERS * 4];
    float[] shape = new float[MAX_EMITTERS * 4];
    float[] look = new float[MAX_EMITTERS * 4];
    float[] motion = new float[MAX_EMITTERS * 4];
    float[] flow = new float[MAX_EMITTERS * 4];
    float[] tint = new float[MAX_EMITTERS * 4];
    // Sky angle 0 is noon. Daylight falls from 1 at noon to 0 a little after sunset; the night
    // brightness percentage is what is left of the smoke's brightness in full night.
    double sky = world.method_30274(0.0F) * Math.PI * 2.0;
    // cos(sky) * 2 + 0.5 clamped to 0..1: angle 0 gives 2.5, so 1; a quarter turn gives 0.5;
    // daylight reaches 0 once cos(sky) is -0.25 or lower.
    float daylight = (float) Math.max(0.0, Math.min(1.0, Math.cos(sky) * 2.0 + 0.5));
    for (int i = 0; i < batch.size(); i++) {
      ChimneySmokeEmitters.Emitter e = batch.get(i);
      ChimneySmokeEmitters.SmokeProfile p = e.profile();
      float night = p.nightBrightnessPercent / 100.0F;
      // Offsets from the camera are taken in double before the cast, so large world coordinates
      // don't lose float precision; the emitter seed rides in w.
      put(pos, i, (float) (e.x() - camera.field_1352), (float) (e.y() - camera.field_1351), (float) (e.z() - camera.field_1350), e.seed());
      put(shape, i, p.effectiveHeight(), p.effectiveBaseRadius(), p.effectiveTopRadius(), p.softness);
      put(look, i, p.density, p.plumeContrast, p.pocketContrast, p.topThinness);
      put(motion, i, p.detachAmount, p.cloudiness, p.riseSpeed, p.flowSpeed);
      put(flow, i, p.windX, p.windZ, p.swirl, p.noiseScale);
      // With a night brightness of 30%, the factor is 0.3 + 0.7 * daylight: 1 at noon, 0.65 at
      // daylight 0.5 and 0.3 in full night.
      put(tint, i, p.colorR, p.colorG, p.colorB, p.brightness * (night + (1.0F - night) * daylight));
    }
    int program = smokeProgram;
    glUniform4fv(glGetUniformLocation(program, "EmitterPos"), pos);
    glUniform4fv(glGetUniformLocation(program, "Shape"), shape);
    glUniform4fv(glGetUniformLocation(program, "Look"), look);
    glUniform4fv(glGetUniformLocation(program, "Motion"), motion);
    glUniform4fv(glGetUniformLocation(program, "Flow"), flow);
    glUniform4fv(glGetUniformLocation(program, "Tint"), tint);
    glUniform1i(glGetUniformLocation(program, "EmitterCount"), batch.size());
    glUniformMatrix4fv(glGetUniformLocation(program, "InvProjMat"), false, invProjection.get(new float[16]));
    glUniformMatrix4fv(glGetUniformLocation(program, "InvViewMat"), false, invView.get(new float[16]));
    glUniform2f(glGetUniformLocation(program, "SceneTexel"), 1.0F / width, 1.0F / height);
    glUniform1f(glGetUniformLocation(program, "NoisePeriod"), SmokeNoiseTexture.period());
    glUniform1f(glGetUniformLocation(program, "AverageMip"), ColorCopyTexture.averageMipLevel());
    glUniform1f(glGetUniformLocation(program, "Time"), ClientEffectTime.seconds());
    // Steps are scaled for the downsample and never drop below one: 64 * 0.5 gives 32, while 64 *
    // 0.001 rounds to 0 and becomes 1.
    glUniform1i(glGetUniformLocation(program, "Steps"), Math.max(1, Math.round(ChimneySmokeSettings.maxRaySteps * ChimneySmokeSettings.stepScaleForDownsample())));
    glUniform1i(glGetUniformLocation(program, "Lighting"), ChimneySmokeSettings.volumetricLighting ? 1 : 0);
    glUniform1f(glGetUniformLocation(program, "HorizonStart"), horizonStart);
    glUniform1f(glGetUniformLocation(program, "HorizonEnd"), horizonEnd);
    glUniform1f(glGetUniformLocation(program, "SkyFill"), ChimneySmokeSettings.skyHoleFillStrength);
    // The light comes from the sun by day and from the opposite side (the moon) by night.
    float sunY = (float) Math.cos(sky);
    // Flipping the sign keeps the light's y at least 0: angle 0 gives (0, 1, 0), a half turn gives
    // cos -1 and sign -1, so (0, 1, 0) again, and a quarter turn gives (-1, about 0, 0).
    float sign = sunY >= 0.0F ? 1.0F : -1.0F;
    glUniform3f(glGetUniformLocation(program, "LightDir"), (float) -Math.sin(sky) * sign, sunY * sign, 0.0F);
    glUniform1f(glGetUniformLocation(program, "Daylight"), daylight);
    // With debug colours off, w is 0. A factor between the steps takes the colour of the next step
    // below, so a fixed factor of 3 is tinted like factor 2.
    float[] debug = !ChimneySmokeSettings.adaptiveDebugColors ? new float[] {0, 0, 0, 0}
        : factor >= 16 ? new float[] {0.2F, 1.0F, 0.2F, 1}
        : factor >= 8 ? new float[] {1.0F, 0.2F, 0.2F, 1}
        : factor >= 4 ? new float[] {0.25F, 0.4F, 1.0F, 1}
        : factor >= 2 ? new float[] {1.0F, 1.0F, 0.2F, 1}
        : new float[] {1, 1, 1, 1};
    glUniform4f(glGetUniformLocation(program, "DebugTint"), debug[0], debug[1], debug[2], debug[3]);
  }

  /**
   * Writes the vec4 for slot index at positions index*4 to index*4+3; an index past the array's
   * slots throws.
   */
  private static void put(float[] array, int index, float x, float y, float z, float w) {
    array[index * 4] = x;
    array[index * 4 + 1] = y;
    array[index * 4 + 2] = z;
    array[index * 4 + 3] = w;
  }

  /**
   * glUniform1i sets the sampler on the program currently in use, so program must be the bound
   * one, as it is at every call in render.
   */
  private static void bindTexture(int unit, int target, int texture, String sampler, int program) {
    glActiveTexture(GL_TEXTURE0 + unit);
    glBindTexture(target, texture);
    glUniform1i(glGetUniformLocation(program, sampler), unit);
  }

  /**
   * Compiles and links assets/mathiasfabric/shaders/VERTEX.vsh with FRAGMENT.fsh. Outputs are
   * bound by name, fragColor to draw buffer 0 and fragDepth to 1. Needs a current GL context; a
   * compile or link error is thrown with the driver's log.
   */
  public static int loadProgram(String vertex, String fragment) {
    int program = GL20.glCreateProgram();
    int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertex + ".vsh");
    int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragment + ".fsh");
    GL20.glAttachShader(program, vertexShader);
    GL20.glAttachShader(program, fragmentShader);
    // Output locations only take effect at the next link, so they are bound before glLinkProgram.
    GL30.glBindFragDataLocation(program, 0, "fragColor");
    GL30.glBindFragDataLocation(program, 1, "fragDepth");
    GL20.glLinkProgram(program);
    // The shaders are flagged for deletion now and freed together with the program.
    GL20.glDeleteShader(vertexShader);
    GL20.glDeleteShader(fragmentShader);
    // A zero link status throws with the program's info log.
    if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
      throw new IllegalStateException("Sintel shader " + fragment + " failed to link: " + GL20.glGetProgramInfoLog(program));
    }
    return program;
  }

  /**
   * Reads the named file from the shader resource folder as UTF-8 and compiles it as the given
   * stage. A missing file makes getResourceAsStream return null, so in.readAllBytes throws
   * NullPointerException, which is reported as a missing shader.
   */
  private static int compile(int type, String file) {
    String source;
    try (InputStream in = ChimneyPostProcessor.class.getResourceAsStream("/assets/mathiasfabric/shaders/" + file)) {
      source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException | NullPointerException e) {
      throw new IllegalStateException("Missing Sintel shader " + file, e);
    }
    int shader = GL20.glCreateShader(type);
    GL20.glShaderSource(shader, source);
    GL20.glCompileShader(shader);
    // A zero compile status throws with the shader's info log.
    if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
      throw new IllegalStateException("Sintel shader " + file + " failed to compile: " + GL20.glGetShaderInfoLog(shader));
    }
    return shader;
  }
}
