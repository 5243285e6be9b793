// Stand-in for Minecraft's Random.
package net.minecraft;

public class class_5819 {
    private class_5819(long seed) { }

    /** create(seed). */
    public static class_5819 method_43049(long seed) { return new class_5819(seed); }
}
