// Stand-in for Minecraft's Items, and the item registry (id -> item).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1802 {
    private static final Map<class_2960, class_1792> REGISTRY = new HashMap<>();

    private class_1802() {
    }

    /** AIR: the item of the empty stack. */
    public static final class_1792 field_8162 = register("air", "Air");
    /** IRON_SWORD. */
    public static final class_1792 field_8371 = register("iron_sword", "Iron Sword");
    /** BOW. */
    public static final class_1792 field_8102 = register("bow", "Bow");
    /** CROSSBOW. */
    public static final class_1792 field_8399 = register("crossbow", "Crossbow");
    /** IRON_AXE. */
    public static final class_1792 field_8475 = register("iron_axe", "Iron Axe");
    /** MACE. */
    public static final class_1792 field_49814 = register("mace", "Mace");
    /** TRIDENT. */
    public static final class_1792 field_8547 = register("trident", "Trident");
    /** SHIELD. */
    public static final class_1792 field_8255 = register("shield", "Shield");
    /** APPLE. */
    public static final class_1792 field_8279 = register("apple", "Apple");
    /** TORCH. */
    public static final class_1792 field_8810 = register("torch", "Torch");
    /** POTION. */
    public static final class_1792 field_8574 = register("potion", "Potion");
    /** SPLASH_POTION. */
    public static final class_1792 field_8436 = register("splash_potion", "Splash Potion");
    /** LINGERING_POTION. */
    public static final class_1792 field_8150 = register("lingering_potion", "Lingering Potion");

    private static class_1792 register(String path, String name) {
        class_1792 item = new class_1792(class_2960.method_60656(path), name);
        REGISTRY.put(item.id(), item);
        return item;
    }

    /** The registered item with this id, or null. */
    public static class_1792 byId(class_2960 id) {
        return REGISTRY.get(id);
    }
}
