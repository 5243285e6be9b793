// Stand-in for Fabric API's ScreenEvents: AFTER_INIT for all screens, afterRender listeners kept per screen instance.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    private ScreenEvents() {}

    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, scaledWidth, scaledHeight) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, scaledWidth, scaledHeight);
    });

    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = Collections.synchronizedMap(new WeakHashMap<>());

    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, drawContext, mouseX, mouseY, tickDelta) -> {
            for (AfterRender l : ls) l.afterRender(sc, drawContext, mouseX, mouseY, tickDelta);
        }));
    }

    /**
     * Drops every per-screen listener of the screen (afterRender, mouse and keyboard events), as Fabric
     * does each time a screen is initialised: the game calls it before init, then fires AFTER_INIT.
     */
    public static void resetScreen(class_437 screen) {
        AFTER_RENDER.remove(screen);
        ScreenMouseEvents.ALLOW_MOUSE_CLICK.remove(screen);
        ScreenKeyboardEvents.ALLOW_KEY_PRESS.remove(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
