// Stand-in for Minecraft's BlockHitResult (class_3965): the top face of the aimed block.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2338 blockPos;

    public class_3965(class_2338 pos) {
        super(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5), class_240.field_1332);
        this.blockPos = pos;
    }

    public class_2338 method_17777() {
        return blockPos;
    }
}
