// Stand-in for Fabric API's ScreenMouseEvents: allowMouseClick listeners kept per screen instance.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    static final Map<class_437, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = Collections.synchronizedMap(new WeakHashMap<>());

    /** False from any listener stops the click before it reaches the screen. */
    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, mouseX, mouseY, button) -> {
            for (AllowMouseClick l : ls) if (!l.allowMouseClick(sc, mouseX, mouseY, button)) return false;
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }
}
