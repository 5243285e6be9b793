// Stand-in for Minecraft's GameMenuScreen (the Esc menu).
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43470(showMenu ? "Game Menu" : "Paused"));
        this.showMenu = showMenu;
    }

    /** shouldShowMenu */
    public boolean method_20546() {
        return showMenu;
    }
}
