// Stand-in for Minecraft's TridentEntityModel: draws nothing.
package net.minecraft;

public class class_613 {
    public static final class_2960 field_3592 = class_2960.method_60656("textures/entity/trident.png");
    /**
     * Ignores root; Minecraft's model is built from it.
     */
    public class_613(class_630 root) {
    }

    /** getLayer */
    public class_1921 method_23500(class_2960 texture) {
        return class_1921.method_23578(texture);
    }

    /** render */
    public void method_60879(class_4587 matrices, class_4588 vertices, int light, int overlay) {
    }
}
