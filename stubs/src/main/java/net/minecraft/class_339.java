// Stand-in for Minecraft's ClickableWidget (class_339): hit tests and click/drag/release handling
// as in Minecraft; drawn as a plain box with its message.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {
    protected int field_22758;
    protected int field_22759;
    private final int field_22760;
    private final int field_22761;
    private class_2561 field_22754;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected boolean field_22756;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.field_22754 = message;
    }

    public int method_46426() { return field_22760; }
    public int method_46427() { return field_22761; }
    public int method_25368() { return field_22758; }
    public class_2561 method_25369() { return field_22754; }
    public void method_25355(class_2561 message) { this.field_22754 = message; }
    @Override public void method_25365(boolean focused) { this.field_22756 = focused; }
    @Override public boolean method_25370() { return field_22756; }

    public void method_25348(double mouseX, double mouseY) { }
    public void method_25357(double mouseX, double mouseY) { }
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) { }

    protected boolean method_25351(int button) {
        return button == 0;
    }

    protected boolean method_25361(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= field_22760 && mouseY >= field_22761 && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return method_25361(mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // No click sound is played here, while Minecraft's widget plays one before method_25348.
        if (!field_22763 || !field_22764 || !method_25351(button) || !method_25361(mouseX, mouseY)) return false;
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (!method_25351(button)) return false;
        method_25357(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!method_25351(button)) return false;
        method_25349(mouseX, mouseY, deltaX, deltaY);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        int x = field_22760, y = field_22761;
        context.method_25294(x, y, x + field_22758, y + field_22759, field_22763 ? 0xFF6F6F6F : 0xFF2F2F2F);
        context.method_49601(x, y, field_22758, field_22759, field_22756 || method_25405(mouseX, mouseY) ? 0xFFFFFFFF : 0xFF000000);
        renderContents(context);
    }

    protected void renderContents(class_332 context) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        // Text wider than the widget is drawn centred and unclipped, while Minecraft scrolls it
        // within the widget.
        context.method_27534(textRenderer, field_22754, field_22760 + field_22758 / 2, field_22761 + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }
}
