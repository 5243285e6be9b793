// Stand-in for Minecraft's TextRenderer: 6 GUI px per character, 9 px lines.
package net.minecraft;

public class class_327 {
    /** Advance of one character and height of a line, in GUI px. */
    static final int ADVANCE = 6, HEIGHT = 9;

    /** Width of a string: formatting codes (a section sign and the code after it) take no room. */
    static int width(String s) {
        if (s == null) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < s.length()) {
                i += Character.charCount(s.codePointAt(i));
                continue;
            }
            n++;
        }
        return n * ADVANCE;
    }

    private final class_5225 handler = new class_5225();

    /** getTextHandler */
    public class_5225 method_27527() {
        return handler;
    }

    /** getWidth */
    public int method_1727(String text) {
        return width(text);
    }

    /** trimToWidth: the longest start of the text that fits in the width. */
    public String method_27523(String text, int maxWidth) {
        int i = 0;
        while (i < text.length()) {
            int next = i + Character.charCount(text.codePointAt(i));
            if (text.codePointAt(i) == '\u00a7' && next < text.length()) next += Character.charCount(text.codePointAt(next));
            if (width(text.substring(0, next)) > maxWidth) break;
            i = next;
        }
        return text.substring(0, i);
    }
}
