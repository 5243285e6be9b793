// Stand-in for Minecraft's TextHandler: text measured at 6 GUI px per character.
package net.minecraft;

public class class_5225 {
    /** getStyleAt: the style of the character under x, or null past the end. */
    public class_2583 method_30876(class_5481 text, int x) {
        class_2583[] found = new class_2583[1];
        float[] left = {x};
        text.accept((index, style, codePoint) -> {
            left[0] -= class_327.ADVANCE;
            if (left[0] < 0) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
