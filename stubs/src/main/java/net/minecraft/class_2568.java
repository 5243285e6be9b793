// Stand-in for Minecraft's HoverEvent: the text shown on hover.
package net.minecraft;

public class class_2568 {
    public final class_2561 text;

    public class_2568(class_2561 text) {
        this.text = text;
    }
}
