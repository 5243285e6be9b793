// Stand-in for Minecraft's LivingEntity.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    /** bodyYaw. */
    public float field_6283;
    /** prevBodyYaw. */
    public float field_6220;
    /** headYaw. */
    public float field_6241;
    /** prevHeadYaw. */
    public float field_6259;
    private float health;
    private float absorption;
    private class_1799 activeItem = class_1799.field_8037;
    private int itemUseTime;
    private float maxHealth;

    protected class_1309(class_1937 world, float width, float height, float eyeHeight, float maxHealth) {
        super(world, width, height, eyeHeight);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    @Override
    public void method_5847(float headYaw) { field_6241 = headYaw; }

    @Override
    public void method_5636(float bodyYaw) { field_6283 = bodyYaw; }

    /** getHealth. */
    public float method_6032() { return health; }

    /** getMaxHealth. */
    public final float method_6063() { return maxHealth; }

    @Override
    public boolean method_5805() { return !method_31481() && health > 0; }

    /** getAbsorptionAmount. */
    public float method_6067() { return absorption; }

    /** getArmor: no armour items exist here, so 0. */
    public int method_6096() { return 0; }

    /** canSee: nothing solid on the line from this entity's eyes to the other's eyes (within 128 blocks). */
    public boolean method_6057(class_1297 e) {
        if (e.method_37908() != method_37908()) return false;
        class_243 from = method_33571(), to = e.method_33571();
        if (to.method_1022(from) > 128.0) return false;
        return method_37908() == null || method_37908().method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this)).method_17783()
                == class_239.class_240.field_1333;
    }

    /** swingHand(hand). */
    public void method_6104(class_1268 hand) { method_23667(hand, false); }

    /** swingHand(hand, fromServerPlayer): the arm swing starts (printed as {@code swing <name> main_hand}). */
    public void method_23667(class_1268 hand, boolean fromServerPlayer) {
        standin.Out.line("swing " + method_5477().getString() + " main_hand");
    }

    /** setCurrentHand: starts using the stack in that hand (drawing a bow, drinking). */
    public void method_6019(class_1268 hand) {
        activeItem = method_5998(hand);
        itemUseTime = 0;
    }

    /** clearActiveItem. */
    public void method_6021() {
        activeItem = class_1799.field_8037;
        itemUseTime = 0;
    }

    /** isUsingItem. */
    public boolean method_6115() { return !activeItem.method_7960(); }

    /** getItemUseTime: ticks since the use began. */
    public int method_6048() { return method_6115() ? itemUseTime : 0; }

    /** getScale. */
    public final float method_55693() { return 1.0F; }

    /** getStackInHand. */
    public abstract class_1799 method_5998(class_1268 hand);

    /** getMainHandStack. */
    public class_1799 method_6047() { return method_5998(class_1268.field_5808); }

    /** getActiveItem: the stack being used (drawn bow, drunk potion). */
    public class_1799 method_6030() { return activeItem; }

    /** tickActiveItemStack: one more tick of use. */
    public void method_6076() {
        if (method_6115()) itemUseTime++;
    }
}
