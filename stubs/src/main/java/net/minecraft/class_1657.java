// Stand-in for Minecraft's PlayerEntity.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/**
 * Imitates a player whose potion drinking only shrinks the held stack; unlike Minecraft, it
 * applies no effects and gives back no glass bottle.
 */
public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world, 0.6F, 1.8F, 1.62F, 20.0F);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    /** getInventory. */
    public class_1661 method_31548() { return inventory; }

    /** tickActiveItemStack: a potion is drunk after 32 ticks of use, one fewer left in the hand that held it. */
    @Override
    public void method_6076() {
        super.method_6076();
        class_1799 used = method_6030();
        if (!used.method_31574(class_1802.field_8574) || method_6048() < 32) return;
        for (int slot : new int[]{inventory.field_7545, class_1661.OFF_HAND_SLOT})
            if (inventory.method_5438(slot) == used) inventory.method_5447(slot, used.method_46651(used.method_7947() - 1));
        method_6021();
    }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? inventory.method_7391() : inventory.method_5438(class_1661.OFF_HAND_SLOT);
    }
}
