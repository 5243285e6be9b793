// Stand-in for Minecraft's ModelPart: keeps its rotation and pivot; has no cuboids to draw.
package net.minecraft;

public class class_630 {
    /** pitch, yaw, roll in radians. */
    public float field_3654, field_3675, field_3674;
    /** pivotX, pivotY, pivotZ. */
    public float field_3657, field_3656, field_3655;

    public class_630() {
    }

    /** copyTransform */
    public void method_17138(class_630 part) {
        field_3654 = part.field_3654;
        field_3675 = part.field_3675;
        field_3674 = part.field_3674;
        field_3657 = part.field_3657;
        field_3656 = part.field_3656;
        field_3655 = part.field_3655;
    }
}
