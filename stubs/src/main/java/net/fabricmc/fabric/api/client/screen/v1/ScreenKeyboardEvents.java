// Stand-in for Fabric API's ScreenKeyboardEvents: allowKeyPress listeners kept per screen instance.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    static final Map<class_437, Event<AllowKeyPress>> ALLOW_KEY_PRESS = Collections.synchronizedMap(new WeakHashMap<>());

    /** False from any listener stops the key before it reaches the screen. */
    public static Event<AllowKeyPress> allowKeyPress(class_437 screen) {
        return ALLOW_KEY_PRESS.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, key, scancode, modifiers) -> {
            for (AllowKeyPress l : ls) if (!l.allowKeyPress(sc, key, scancode, modifiers)) return false;
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(class_437 screen, int key, int scancode, int modifiers);
    }
}
