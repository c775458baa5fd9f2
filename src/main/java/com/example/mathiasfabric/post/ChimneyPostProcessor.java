package com.example.mathiasfabric.post;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;

import org.lwjgl.opengl.GL20;

/** Volumetric smoke post effect. Until it is written, nothing is drawn. */
public final class ChimneyPostProcessor {
  private ChimneyPostProcessor() {}

  public static void render(WorldRenderContext context) {}

  public static void resetTransientWorldState() {}

  /**
   * Compiles and links assets/mathiasfabric/shaders/NAME.vsh and NAME.fsh. Needs a current GL
   * context; a compile or link error is thrown with the driver's log.
   */
  public static int loadProgram(String name) {
    int program = GL20.glCreateProgram();
    int vertex = compile(GL20.GL_VERTEX_SHADER, name + ".vsh");
    int fragment = compile(GL20.GL_FRAGMENT_SHADER, name + ".fsh");
    GL20.glAttachShader(program, vertex);
    GL20.glAttachShader(program, fragment);
    GL20.glLinkProgram(program);
    // The shaders are flagged for deletion now and freed together with the program.
    GL20.glDeleteShader(vertex);
    GL20.glDeleteShader(fragment);
    if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
      throw new IllegalStateException("Sintel shader " + name + " failed to link: " + GL20.glGetProgramInfoLog(program));
    }
    return program;
  }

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
    if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
      throw new IllegalStateException("Sintel shader " + file + " failed to compile: " + GL20.glGetShaderInfoLog(shader));
    }
    return shader;
  }
}
