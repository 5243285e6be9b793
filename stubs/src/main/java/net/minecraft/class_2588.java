// Stand-in for Minecraft's TranslatableTextContent (no translations are loaded: the text is its key).
package net.minecraft;

public class class_2588 implements class_7417 {
    private final String key;

    public class_2588(String key) {
        this.key = key;
    }

    /** getKey. */
    public String method_11022() { return key; }

    @Override
    public String getString() { return key; }
}
