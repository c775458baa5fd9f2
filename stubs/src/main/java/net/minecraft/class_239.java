// Stand-in for Minecraft's HitResult (class_239).
package net.minecraft;

public class class_239 {
    public enum class_240 { field_1333, field_1332, field_1331 }

    private final class_240 type;
    protected final class_243 field_1329;

    public class_239(class_243 pos, class_240 type) {
        this.field_1329 = pos;
        this.type = type;
    }

    public class_240 method_17783() {
        return type;
    }

    public class_243 method_17784() {
        return field_1329;
    }
}
