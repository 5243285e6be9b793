// Stand-in for Minecraft's Block.
package net.minecraft;

public class class_2248 {
    private final String name;
    private final class_2680 defaultState;

    /** A block with one state: its collision shape, and whether it holds water. */
    class_2248(String name, class_265 shape, boolean water) {
        this.name = name;
        this.defaultState = new class_2680(this, shape, water ? class_3610.WATER : class_3610.EMPTY);
    }

    /** getDefaultState. */
    public class_2680 method_9564() { return defaultState; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
