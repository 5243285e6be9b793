// Stand-in for Minecraft's CharacterVisitor.
package net.minecraft;

public interface class_5224 {
    /** accept(index, style, codePoint): false stops the visit. */
    boolean accept(int index, class_2583 style, int codePoint);
}
