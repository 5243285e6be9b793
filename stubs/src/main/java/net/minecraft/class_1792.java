// Stand-in for Minecraft's Item: an item type with its registry id and English name.
package net.minecraft;

public class class_1792 {
    private final class_2960 id;
    private final String name;

    class_1792(class_2960 id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The registry id, e.g. minecraft:bow. */
    class_2960 id() { return id; }

    /** The English display name, e.g. "Iron Sword". */
    String name() { return name; }

    @Override
    public String toString() { return id.method_12832(); }
}
