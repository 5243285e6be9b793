// Stand-in for Minecraft's PlayerInventory: 36 main slots (0-8 the hotbar), 4 armour slots, the off hand.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    static final int OFF_HAND_SLOT = 40;

    /** selectedSlot: the hotbar slot in the main hand. */
    public int field_7545;
    private final class_1799[] stacks = new class_1799[41];

    public class_1661(class_1657 player) {
        Arrays.fill(stacks, class_1799.field_8037);
    }

    /** size. */
    public int method_5439() { return stacks.length; }

    /** getStack: the empty stack outside the inventory. */
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < stacks.length ? stacks[slot] : class_1799.field_8037;
    }

    /** setStack. */
    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < stacks.length) stacks[slot] = stack == null ? class_1799.field_8037 : stack;
    }

    /** getMainHandStack: the selected hotbar slot. */
    public class_1799 method_7391() {
        return field_7545 >= 0 && field_7545 < 9 ? stacks[field_7545] : class_1799.field_8037;
    }
}
