// Stand-in for Minecraft's NbtSizeTracker: the byte budget for reading NBT.
package net.minecraft;

public class class_2505 {
    final long maxBytes;

    public class_2505(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** ofUnlimitedBytes. */
    public static class_2505 method_53898() {
        return new class_2505(Long.MAX_VALUE);
    }
}
