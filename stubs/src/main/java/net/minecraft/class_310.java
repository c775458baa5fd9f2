// Stand-in for Minecraft's MinecraftClient (class_310): the window and main framebuffer, the world
// and player while joined, the open screen, queued tasks, the client tick and the frame.
package net.minecraft;

import static org.lwjgl.opengl.GL30.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;

public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_239 field_1765;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705 = new class_329();
    private final class_1041 window;
    private final class_276 framebuffer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_634 networkHandler;

    public double mouseX = -1;
    public double mouseY = -1;
    public List<String> hudStrings = List.of();
    public List<String> screenStrings = List.of();
    private BufferedImage guiLayer;

    public class_310(int width, int height) {
        instance = this;
        window = new class_1041(width, height);
        framebuffer = new class_276(window.method_4489(), window.method_4506());
        field_1765 = new class_239(class_243.field_1353, class_239.class_240.field_1333);
    }

    public static class_310 method_1551() { return instance; }
    public class_1041 method_22683() { return window; }
    public class_276 method_1522() { return framebuffer; }
    public class_634 method_1562() { return networkHandler; }

    public void execute(Runnable task) {
        // Always queued until the next tick, even on the client thread; Minecraft runs the task at
        // once when called from its own thread outside task processing.
        tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        // A null screen just closes the current one; Minecraft instead opens the title screen when
        // no world is loaded.
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public void joinWorld(class_634 handler, class_638 world, class_746 player) {
        networkHandler = handler;
        field_1687 = world;
        field_1724 = player;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, this);
    }

    public void disconnected() {
        class_634 handler = networkHandler;
        method_1507(null);
        networkHandler = null;
        field_1687 = null;
        field_1724 = null;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
    }

    public void tick() {
        ClientPlayNetworking.receiveAll(this);
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * Clears the world image to the sky and depth 1, fires WorldRenderEvents.END with the camera at
     * the player's eyes, then draws the HUD callback and the open screen into the GUI layer.
     */
    public void renderFrame() {
        int width = window.method_4489(), height = window.method_4506();
        framebuffer.method_1235(true);
        // The sky is one fixed colour whatever the time of day or biome, unlike Minecraft's sky
        // rendering.
        glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
        glClearDepth(1.0);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        if (field_1687 != null && field_1724 != null) {
            class_4184 camera = new class_4184(field_1724.method_33571(), field_1724.method_36454(), field_1724.method_36455());
            class_4587 view = new class_4587();
            view.method_23760().method_23761().rotateX((float) Math.toRadians(camera.method_19329())).rotateY((float) Math.toRadians(camera.method_19330() + 180.0F));
            // Field of view is fixed at 70 degrees and the far plane at 1024, while Minecraft
            // takes the field of view from its options and the far plane from the view distance.
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), width / (float) height, 0.05F, 1024.0F);
            // tickDelta is always 0, so nothing is interpolated between ticks.
            WorldRenderEvents.END.invoker().onEnd(new Frame(camera, view, projection, field_1687, 0.0F));
        }
        guiLayer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = guiLayer.createGraphics();
        List<String> hud = new ArrayList<>(), screen = new ArrayList<>();
        if (field_1687 != null && (!field_1690.field_1842 || field_1755 != null)) {
            HudRenderCallback.EVENT.invoker().onHudRender(new class_332(graphics, window.method_4495(), hud), 0.0F);
        }
        if (field_1755 != null) field_1755.method_25394(new class_332(graphics, window.method_4495(), screen), (int) mouseX, (int) mouseY, 0.0F);
        graphics.dispose();
        hudStrings = hud;
        screenStrings = screen;
        glBindFramebuffer(GL_READ_FRAMEBUFFER, framebuffer.field_1476);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
        glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL_COLOR_BUFFER_BIT, GL_NEAREST);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        GLFW.glfwSwapBuffers(window.method_4490());
        GLFW.glfwPollEvents();
    }

    /** The main framebuffer read back, with the GUI layer of the last frame on top. */
    public BufferedImage screenshot() {
        int width = window.method_4489(), height = window.method_4506();
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer.field_1476);
        glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = ((height - 1 - y) * width + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | (pixels.get(i + 2) & 0xFF));
            }
        }
        Graphics2D graphics = image.createGraphics();
        graphics.drawImage(guiLayer, 0, 0, null);
        graphics.dispose();
        return image;
    }

    private record Frame(class_4184 camera, class_4587 matrixStack, Matrix4f projectionMatrix, class_638 world, float tickDelta) implements WorldRenderContext {
    }
}
