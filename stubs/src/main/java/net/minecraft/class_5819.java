// Stand-in for Minecraft's Random.
package net.minecraft;

public class class_5819 {
    final java.util.Random random;

    private class_5819(long seed) { this.random = new java.util.Random(seed); }

    /** create(seed). */
    public static class_5819 method_43049(long seed) { return new class_5819(seed); }
}
