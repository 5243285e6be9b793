// Stand-in for Minecraft's Camera: placed each frame at the focused entity's eyes, or behind them in third person.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private float pitch;
    private float yaw;
    private final Quaternionf rotation = new Quaternionf();
    /** thirdPerson */
    private boolean field_18719;

    /** update(area, focusedEntity, thirdPerson, inverseView, tickDelta) */
    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView,
            float tickDelta) {
        this.field_18719 = thirdPerson;
        float y = focusedEntity.field_5982 + (focusedEntity.method_36454() - focusedEntity.field_5982) * tickDelta;
        float p = focusedEntity.field_6004 + (focusedEntity.method_36455() - focusedEntity.field_6004) * tickDelta;
        method_19325(y, p);
        class_243 feet = focusedEntity.method_30950(tickDelta);
        // The eye height is the entity's current one, without the per-tick easing Minecraft's
        // camera applies when it changes, as on sneaking.
        method_19322(new class_243(feet.field_1352, feet.field_1351 + focusedEntity.method_5751(), feet.field_1350));
        if (thirdPerson) {
            if (inverseView) method_19325(this.yaw + 180.0F, -this.pitch);
            // Four blocks back along the view direction (no clipping against blocks).
            float rad = (float) (Math.PI / 180.0);
            double fx = -Math.sin(this.yaw * rad) * Math.cos(this.pitch * rad);
            double fy = -Math.sin(this.pitch * rad);
            double fz = Math.cos(this.yaw * rad) * Math.cos(this.pitch * rad);
            method_19322(new class_243(pos.field_1352 - fx * 4.0, pos.field_1351 - fy * 4.0, pos.field_1350 - fz * 4.0));
        }
    }

    /** setRotation(yaw, pitch) */
    protected void method_19325(float yaw, float pitch) {
        this.pitch = pitch;
        this.yaw = yaw;
        float rad = (float) (Math.PI / 180.0);
        // Only the quaternion is updated; the horizontal, vertical and diagonal direction vectors
        // Minecraft's camera keeps in step are absent.
        this.rotation.rotationYXZ((float) Math.PI - yaw * rad, -pitch * rad, 0.0F);
    }

    /** setPos(pos) */
    protected void method_19322(class_243 pos) {
        this.pos = pos;
    }

    /** getPos */
    public class_243 method_19326() {
        return pos;
    }

    /** getYaw */
    public float method_19330() {
        return yaw;
    }

    /** getPitch */
    public float method_19329() {
        return pitch;
    }

    /** getRotation */
    public Quaternionf method_23767() {
        return rotation;
    }

    /** isThirdPerson */
    public boolean method_19333() {
        return field_18719;
    }
}
