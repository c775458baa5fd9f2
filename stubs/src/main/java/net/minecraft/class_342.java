// Stand-in for Minecraft's TextFieldWidget (class_342): a click inside focuses it, typed characters
// are appended while it is focused, Backspace removes the last one.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }
    public String method_1882() { return text; }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22764) return false;
        boolean inside = mouseX >= method_46426() && mouseX < method_46426() + field_22758 && mouseY >= method_46427() && mouseY < method_46427() + field_22759;
        method_25365(inside);
        return inside && button == 0;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Unlike Minecraft, the section sign is accepted, and text always goes at the end, since
        // there is no cursor or selection.
        if (!field_22764 || !method_25370() || chr < ' ' || chr == 127) return false;
        method_1852(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled, removing the last character; Minecraft also handles cursor,
        // Delete and clipboard keys.
        if (!field_22764 || !method_25370() || keyCode != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    protected void renderContents(class_332 context) {
        boolean empty = text.isEmpty() && placeholder != null;
        context.method_27535(textRenderer, empty ? placeholder : class_2561.method_43470(text), method_46426() + 4, method_46427() + (field_22759 - 8) / 2, empty ? 0x707070 : 0xE0E0E0);
    }
}
