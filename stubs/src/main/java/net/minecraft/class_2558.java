// Stand-in for Minecraft's ClickEvent: the value run on click.
package net.minecraft;

public class class_2558 {
    private final String value;

    public class_2558(String value) {
        this.value = value;
    }

    /** getValue. */
    public String method_10844() { return value; }
}
