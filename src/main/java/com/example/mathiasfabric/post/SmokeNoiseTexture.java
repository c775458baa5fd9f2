/*
 * Builds a repeating 3D RGBA8 noise texture on first use and hands out its GL name. buildLattice
 * hashes a small grid of values per channel, buildNoiseVolume blends that grid at every voxel
 * center, and ensureReady uploads the bytes and sets the generated flag. delete frees the texture
 * and clears the flag, so the next request builds the volume again.
 */
package com.example.mathiasfabric.post;

import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_REPEAT;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_3D;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_WRAP_R;
import static org.lwjgl.opengl.GL12.glTexImage3D;

import com.example.mathiasfabric.MathiasFabricClient;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;

/**
 * CPU-generated RGBA value noise stored in a GL_TEXTURE_3D with REPEAT wrapping.
 * Each channel is an independent lattice of PERIOD_CELLS^3 sine-hashed values, smoothstep-weighted
 * and trilinearly interpolated. Lattice indices wrap at the period, so the volume tiles seamlessly.
 * Built lazily on first request.
 */
public final class SmokeNoiseTexture {
  private static final int SIZE = 128; // voxels per axis; 128^3 RGBA8 = 8 MB
  /**
   * Must be a power of two, because the upper neighbour index wraps with a bitmask of PERIOD_CELLS
   * - 1.
   */
  private static final int PERIOD_CELLS = 32;
  private static final int CHANNELS = 4;
  /**
   * Kept equal to PERIOD_CELLS; it scales voxel positions into lattice units and is the value
   * period() reports.
   */
  private static final float PERIOD = 32.0f;

  private static int texture = 0;
  private static boolean generated = false;

  private SmokeNoiseTexture() {
  }

  public static int texture() {
    ensureReady();
    return texture;
  }

  public static float period() {
    return PERIOD;
  }

  public static void ensureReady() {
    // Needs a current GL context, and the whole volume is built on the calling thread, so the
    // first call takes as long as the logged generation time.
    if (generated && texture != 0) return;

    long started = System.nanoTime();
    ByteBuffer data = buildNoiseVolume();

    texture = glGenTextures();
    glBindTexture(GL_TEXTURE_3D, texture);
    glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_WRAP_S, GL_REPEAT);
    glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_WRAP_T, GL_REPEAT);
    glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_WRAP_R, GL_REPEAT);
    // Only level 0 is uploaded, and max level 0 marks it as the whole mip chain.
    glTexParameteri(GL_TEXTURE_3D, GL_TEXTURE_MAX_LEVEL, 0);
    glTexImage3D(GL_TEXTURE_3D, 0, GL_RGBA8, SIZE, SIZE, SIZE, 0, GL_RGBA, GL_UNSIGNED_BYTE, data);
    glBindTexture(GL_TEXTURE_3D, 0);
    generated = true;

    double millis = (System.nanoTime() - started) / 1_000_000.0;
    MathiasFabricClient.LOGGER.info("Generated {}^3 RGBA smoke noise texture in {} ms.", SIZE, String.format("%.1f", millis));
  }

  public static void delete() {
    if (texture != 0) {
      glDeleteTextures(texture);
      texture = 0;
    }
    // Clearing the flag makes the next texture() or ensureReady() call rebuild the volume.
    generated = false;
  }

  private static ByteBuffer buildNoiseVolume() {
    float[] lattice = buildLattice();
    // One byte per channel per voxel is written with x fastest, then y, then z, and channels
    // interleaved, which is the layout glTexImage3D reads for RGBA.
    ByteBuffer data = BufferUtils.createByteBuffer(SIZE * SIZE * SIZE * CHANNELS);

    // Per-axis lattice cell indices and smoothstep fractions; indices wrap at the period so the
    // volume stays seamless under REPEAT sampling.
    AxisSample[] axis = new AxisSample[SIZE];
    for (int i = 0; i < SIZE; i++) {
      // Voxel centers map into lattice units at 4 voxels per cell: i=0 gives p=0.125 (cells 0 and
      // 1, t about 0.043), and i=127 gives p=31.875, so i0=31 and i1 wraps to 0.
      float p = (i + 0.5f) * PERIOD / SIZE;
      int i0 = floorMod((int) Math.floor(p), PERIOD_CELLS);
      int i1 = (i0 + 1) & (PERIOD_CELLS - 1);
      float t = smooth(p - (float) Math.floor(p));
      axis[i] = new AxisSample(i0, i1, t);
    }

    for (int z = 0; z < SIZE; z++) {
      AxisSample zs = axis[z];
      for (int y = 0; y < SIZE; y++) {
        AxisSample ys = axis[y];
        for (int x = 0; x < SIZE; x++) {
          AxisSample xs = axis[x];
          for (int channel = 0; channel < CHANNELS; channel++) {
            float n = sampleLattice(lattice, channel, xs, ys, zs);
            // Rounds to 0..255; the byte cast turns values above 127 negative, but GL reads them
            // as unsigned.
            data.put((byte) Math.round(clamp01(n) * 255.0f));
          }
        }
      }
    }

    // Resets the position to 0 so the upload reads every written byte.
    data.flip();
    return data;
  }

  /** One value-noise lattice per channel, seeded by a per-channel coordinate offset. */
  private static float[] buildLattice() {
    float[] lattice = new float[CHANNELS * PERIOD_CELLS * PERIOD_CELLS * PERIOD_CELLS];
    for (int channel = 0; channel < CHANNELS; channel++) {
      // The offsets differ per channel, so each channel hashes different lattice coordinates and
      // gets its own noise field.
      int saltX = channel * 17;
      int saltY = channel * 43;
      int saltZ = channel * 79;
      for (int z = 0; z < PERIOD_CELLS; z++) {
        for (int y = 0; y < PERIOD_CELLS; y++) {
          for (int x = 0; x < PERIOD_CELLS; x++) {
            lattice[index(channel, x, y, z)] = shaderHash31(x + saltX, y + saltY, z + saltZ);
          }
        }
      }
    }
    return lattice;
  }

  /**
   * Blends the cell's eight corners along x, then y, then z, using the fractions that were
   * smoothed in advance.
   */
  private static float sampleLattice(float[] lattice, int channel, AxisSample xs, AxisSample ys, AxisSample zs) {
    float n000 = lattice[index(channel, xs.i0, ys.i0, zs.i0)];
    float n100 = lattice[index(channel, xs.i1, ys.i0, zs.i0)];
    float n010 = lattice[index(channel, xs.i0, ys.i1, zs.i0)];
    float n110 = lattice[index(channel, xs.i1, ys.i1, zs.i0)];
    float n001 = lattice[index(channel, xs.i0, ys.i0, zs.i1)];
    float n101 = lattice[index(channel, xs.i1, ys.i0, zs.i1)];
    float n011 = lattice[index(channel, xs.i0, ys.i1, zs.i1)];
    float n111 = lattice[index(channel, xs.i1, ys.i1, zs.i1)];

    float nx00 = lerp(n000, n100, xs.t);
    float nx10 = lerp(n010, n110, xs.t);
    float nx01 = lerp(n001, n101, xs.t);
    float nx11 = lerp(n011, n111, xs.t);
    float nxy0 = lerp(nx00, nx10, ys.t);
    float nxy1 = lerp(nx01, nx11, ys.t);
    return lerp(nxy0, nxy1, zs.t);
  }

  /**
   * The layout is channel, then z, then y, then x with x fastest, so each channel fills 32768
   * consecutive floats.
   */
  private static int index(int channel, int x, int y, int z) {
    return ((channel * PERIOD_CELLS + z) * PERIOD_CELLS + y) * PERIOD_CELLS + x;
  }

  /** Shader-style hash (dot 127.1/311.7/74.7, sine, fractional) in [0,1). */
  private static float shaderHash31(int x, int y, int z) {
    double dot = x * 127.1 + y * 311.7 + z * 74.7;
    double v = Math.sin(dot) * 43758.5453123;
    return (float) (v - Math.floor(v));
  }

  /**
   * Cubic smoothstep: 0 and 1 map to themselves with zero slope, so blends meet without a crease
   * at cell edges, and 0.5 stays 0.5.
   */
  private static float smooth(float t) {
    return t * t * (3.0f - 2.0f * t);
  }

  private static float lerp(float a, float b, float t) {
    return a + (b - a) * t;
  }

  /**
   * Lerped lattice values already lie in [0,1); the clamp bounds the input to the byte conversion.
   */
  private static float clamp01(float v) {
    return Math.max(0.0f, Math.min(1.0f, v));
  }

  /**
   * Keeps results in [0, mod) for negative input as well, e.g. -3 with mod 32 gives 29.
   */
  private static int floorMod(int value, int mod) {
    int r = value % mod;
    return r < 0 ? r + mod : r;
  }

  /**
   * Holds the two lattice neighbours and the blend weight along one axis, and the same table
   * serves all three axes because the volume is a cube.
   */
  private static final class AxisSample {
    final int i0;
    final int i1;
    final float t;

    AxisSample(int i0, int i1, float t) {
      this.i0 = i0;
      this.i1 = i1;
      this.t = t;
    }
  }
}
