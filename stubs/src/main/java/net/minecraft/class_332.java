// Stand-in for Minecraft's DrawContext (class_332): draws fills, borders and text with Java2D into
// the GUI layer of the frame through its MatrixStack, and keeps the strings it drew.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_332 {
    private final class_4587 matrices = new class_4587();
    private final Graphics2D graphics;
    private final double guiScale;
    private final List<String> drawnStrings;

    public class_332(Graphics2D graphics, double guiScale, List<String> drawnStrings) {
        this.graphics = graphics;
        this.guiScale = guiScale;
        this.drawnStrings = drawnStrings;
    }

    public class_4587 method_51448() {
        return matrices;
    }

    private Vector3f toGui(float x, float y) {
        return matrices.method_23760().method_23761().transformPosition(x, y, 0.0F, new Vector3f());
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        Vector3f a = toGui(x1, y1), b = toGui(x2, y2);
        int px = (int) Math.round(Math.min(a.x, b.x) * guiScale), py = (int) Math.round(Math.min(a.y, b.y) * guiScale);
        int qx = (int) Math.round(Math.max(a.x, b.x) * guiScale), qy = (int) Math.round(Math.max(a.y, b.y) * guiScale);
        graphics.setColor(new Color(color, true));
        graphics.fillRect(px, py, qx - px, qy - py);
    }

    public void method_49601(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return drawText(textRenderer, text.getString(), x, y, color);
    }

    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        return drawText(textRenderer, text.asString(), x, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String string = text.getString();
        drawText(textRenderer, string, centerX - textRenderer.method_1727(string) / 2, y, color);
    }

    private int drawText(class_327 textRenderer, String string, int x, int y, int color) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Matrix4f matrix = matrices.method_23760().method_23761();
        Vector3f at = toGui(x, y);
        drawnStrings.add(Math.round(at.x) + " " + Math.round(at.y) + " " + string);
        // Glyphs come from a Java sans-serif font scaled only by the matrix x scale, so drawn
        // widths need not match method_1727, which they do in Minecraft.
        float size = (float) (8 * guiScale * matrix.m00());
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(1, Math.round(size))));
        int px = (int) Math.round(at.x * guiScale), py = (int) Math.round(at.y * guiScale + size * 0.85);
        // The shadow is a fixed dark grey with the text's alpha, while Minecraft darkens the
        // text's own colour to a quarter.
        graphics.setColor(new Color(0x3F3F3F | (color & 0xFF000000), true));
        graphics.drawString(string, px + (int) Math.round(guiScale), py + (int) Math.round(guiScale));
        graphics.setColor(new Color(color, true));
        graphics.drawString(string, px, py);
        return x + textRenderer.method_1727(string) + 1;
    }
}
