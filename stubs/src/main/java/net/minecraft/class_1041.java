// Stand-in for Minecraft's Window (class_1041): a real GLFW window with an OpenGL 3.2 core
// context, and Minecraft's automatic GUI scale.
package net.minecraft;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.opengl.GL;

public class class_1041 {
    private final long handle;
    private final int width;
    private final int height;
    private final int scaleFactor;

    public class_1041(int width, int height) {
        glfwSetErrorCallback((code, description) -> System.err.println("GLFW error " + code));
        if (!glfwInit()) throw new IllegalStateException("Unable to initialize GLFW (is there a display?)");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        handle = glfwCreateWindow(width, height, "Minecraft 1.20.1 (stand-in)", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("Unable to create the GLFW window");
        glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        int[] w = new int[1], h = new int[1];
        glfwGetFramebufferSize(handle, w, h);
        this.width = w[0];
        this.height = h[0];
        int scale = 1;
        while (scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.scaleFactor = scale;
    }

    public long method_4490() { return handle; }
    public double method_4495() { return scaleFactor; }
    public int method_4489() { return width; }
    public int method_4506() { return height; }
    public int method_4486() { return (int) Math.ceil(width / (double) scaleFactor); }
    public int method_4502() { return (int) Math.ceil(height / (double) scaleFactor); }
}
