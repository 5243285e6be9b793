// Stand-in for Minecraft's MutableText: a content with a style and appended texts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * toString is plain text here; Minecraft's shows content, style and siblings.
 */
public class class_5250 implements class_2561 {
    private final class_7417 content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    public class_5250(class_7417 content) {
        this.content = content;
    }

    @Override
    public class_7417 method_10851() { return content; }

    @Override
    public class_2583 method_10866() { return style; }

    @Override
    public List<class_2561> method_10855() { return siblings; }

    /** setStyle. */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public String toString() { return getString(); }
}
