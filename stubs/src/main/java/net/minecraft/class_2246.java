// Stand-in for Minecraft's Blocks.
package net.minecraft;

import java.util.List;

public class class_2246 {
    /** AIR. */
    public static final class_2248 field_10124 = new class_2248("air", class_265.EMPTY, false);

    // The stand-in world's other blocks: its ground, and what the console can place.
    public static final class_2248 STONE = new class_2248("stone", class_265.FULL, false);
    public static final class_2248 SLAB = new class_2248("stone_slab", new class_265(List.of(new class_238(0, 0, 0, 1, 0.5, 1))), false);
    public static final class_2248 WATER = new class_2248("water", class_265.EMPTY, true);

    /** The block a console command names (air, stone, slab, water), or null. */
    public static class_2248 byName(String name) {
        return switch (name.startsWith("minecraft:") ? name.substring(10) : name) {
            case "air" -> field_10124;
            case "stone" -> STONE;
            case "slab", "stone_slab" -> SLAB;
            case "water" -> WATER;
            default -> null;
        };
    }
}
