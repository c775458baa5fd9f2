// Stand-in for Minecraft's InputUtil (class_3675): keyboard keys by GLFW key code.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    public static class_306 method_15985(int keyCode, int scanCode) {
        return class_307.field_1668.method_1447(keyCode);
    }

    public enum class_307 {
        field_1668;

        public class_306 method_1447(int code) {
            return new class_306(this, code);
        }
    }

    public record class_306(class_307 type, int code) {
    }
}
