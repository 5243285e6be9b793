// Stand-in for Minecraft's Text.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    /** literal(String). */
    static class_2561 method_43470(String s) {
        return new class_5250(new class_7417.Literal(s));
    }

    /** getContent. */
    class_7417 method_10851();

    /** getStyle. */
    class_2583 method_10866();

    /** getSiblings: texts appended after the content. */
    List<class_2561> method_10855();

    /** The plain string: the content, then the siblings. */
    default String getString() {
        StringBuilder b = new StringBuilder(method_10851().getString());
        for (class_2561 t : method_10855()) b.append(t.getString());
        return b.toString();
    }

    /** asOrderedText: the characters in order, each with its style (a sibling inherits what it does not set). */
    default class_5481 method_30937() {
        return visitor -> visit(this, class_2583.field_24360, visitor, new int[1]);
    }

    private static boolean visit(class_2561 t, class_2583 parent, class_5224 visitor, int[] index) {
        class_2583 style = t.method_10866().method_27702(parent);
        String s = t.method_10851().getString();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (!visitor.accept(index[0]++, style, cp)) return false;
            i += Character.charCount(cp);
        }
        for (class_2561 c : t.method_10855())
            if (!visit(c, style, visitor, index)) return false;
        return true;
    }
}
