// Stand-in for Minecraft's Keyboard: key and character events routed to the screen or the key bindings.
package net.minecraft;

public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) {
        this.client = client;
    }

    /** onKey(window, key, scancode, action, modifiers): action 1 press, 2 repeat, 0 release. */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (action == 0) class_3675.DOWN.remove(key);
        else class_3675.DOWN.add(key);
        class_437 screen = client.field_1755;
        if (screen != null) {
            // Fabric: a key press a listener refuses counts as handled and never reaches the screen.
            boolean handled = action == 0 ? screen.method_16803(key, scancode, modifiers)
                    : !net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents.allowKeyPress(screen).invoker()
                            .allowKeyPress(screen, key, scancode, modifiers) || screen.method_25404(key, scancode, modifiers);
            if (handled) return;
        }
        class_3675.class_306 k = class_3675.method_15985(key, scancode);
        if (action == 0) {
            class_304.method_1416(k, false);
            return;
        }
        boolean inGame = client.field_1755 == null
                || client.field_1755 instanceof class_433 menu && !menu.method_20546();
        if (client.field_1755 == null) {
            if (key == 256) {
                client.method_1507(new class_433(true));
                return;
            }
            if (key == 290) client.field_1690.field_1842 = !client.field_1690.field_1842;
        }
        if (inGame && action == 1) {
            class_304.method_1416(k, true);
            class_304.method_1420(k);
        }
    }

    /** onChar(window, codePoint, modifiers): typed text goes to the open screen. */
    public void method_1457(long window, int codePoint, int modifiers) {
        class_437 screen = client.field_1755;
        if (screen == null) return;
        if (Character.isBmpCodePoint(codePoint)) {
            screen.method_25400((char) codePoint, modifiers);
        } else if (Character.isValidCodePoint(codePoint)) {
            screen.method_25400(Character.highSurrogate(codePoint), modifiers);
            screen.method_25400(Character.lowSurrogate(codePoint), modifiers);
        }
    }
}
