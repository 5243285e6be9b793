// Stand-in for Minecraft's PlayerEntityModel: the biped parts and their angles, nothing drawn.
package net.minecraft;

public class class_591<T extends class_1309> {
    /** head, hat, body, rightArm, leftArm, rightLeg, leftLeg */
    public final class_630 field_3398 = new class_630(), field_3394 = new class_630(), field_3391 = new class_630(),
        field_3401 = new class_630(), field_27433 = new class_630(), field_3392 = new class_630(),
        field_3397 = new class_630();
    /** jacket, rightSleeve, leftSleeve, rightPants, leftPants */
    public final class_630 field_3483 = new class_630(), field_3486 = new class_630(), field_3484 = new class_630(),
        field_3479 = new class_630(), field_3482 = new class_630();

    /** setAngles: head follows the look, arms and legs swing with the walk. */
    public void method_17087(T entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch) {
        float deg = (float) Math.PI / 180f;
        pose(field_3398, headPitch * deg, headYaw * deg, 0f, 0f, 0f, 0f);
        pose(field_3391, 0f, 0f, 0f, 0f, 0f, 0f);
        float swing = (float) Math.cos(limbAngle * 0.6662f) * limbDistance;
        pose(field_3401, -swing, 0f, 0f, -5f, 2f, 0f);
        pose(field_27433, swing, 0f, 0f, 5f, 2f, 0f);
        pose(field_3392, swing * 1.4f, 0f, 0f, -1.9f, 12f, 0f);
        pose(field_3397, -swing * 1.4f, 0f, 0f, 1.9f, 12f, 0f);
        field_3394.method_17138(field_3398);
        field_3483.method_17138(field_3391);
        field_3486.method_17138(field_3401);
        field_3484.method_17138(field_27433);
        field_3479.method_17138(field_3392);
        field_3482.method_17138(field_3397);
    }

    private static void pose(class_630 p, float pitch, float yaw, float roll, float px, float py, float pz) {
        p.field_3654 = pitch;
        p.field_3675 = yaw;
        p.field_3674 = roll;
        p.field_3657 = px;
        p.field_3656 = py;
        p.field_3655 = pz;
    }
}
