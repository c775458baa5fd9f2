// Stand-in for Minecraft's SliderWidget (class_357): clicking or dragging sets the value from the
// mouse position along the track, as in Minecraft.
package net.minecraft;

/**
 * Unlike Minecraft's slider, there are no arrow-key steps and no sound on release.
 */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, (mouseX - (method_46426() + 4)) / (double) (field_22758 - 8)));
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override
    protected void renderContents(class_332 context) {
        int handleX = method_46426() + (int) (field_22753 * (field_22758 - 8));
        context.method_25294(handleX, method_46427(), handleX + 8, method_46427() + field_22759, 0xFFC6C6C6);
        super.renderContents(context);
    }
}
