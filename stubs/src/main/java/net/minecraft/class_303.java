// Stand-in for Minecraft's ChatHudLine, with its Visible (one drawn chat line).
package net.minecraft;

public final class class_303 {
    private class_303() {}

    /** Visible(addedTime, content) */
    public record class_7590(int comp_895, class_5481 comp_896) {
    }
}
