// Stand-in for Minecraft's Potion.
package net.minecraft;

public class class_1842 {
    final String name;

    public class_1842(String name) {
        this.name = name;
    }
}
