// Stand-in for Minecraft's Potions.
package net.minecraft;

/**
 * Unlike Minecraft's, these potions carry no effects.
 */
public final class class_1847 {
    private class_1847() {
    }

    /** FIRE_RESISTANCE. */
    public static final class_6880<class_1842> field_8987 = entry("Fire Resistance");
    /** SLOWNESS. */
    public static final class_6880<class_1842> field_8996 = entry("Slowness");

    private static class_6880<class_1842> entry(String name) {
        class_1842 p = new class_1842(name);
        return () -> p;
    }
}
