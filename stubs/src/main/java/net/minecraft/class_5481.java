// Stand-in for Minecraft's OrderedText (a chat line's content as the text handler reads it).
package net.minecraft;

public interface class_5481 {
    /** accept: visits each character with its style; false when the visitor stopped. */
    boolean accept(class_5224 visitor);
}
