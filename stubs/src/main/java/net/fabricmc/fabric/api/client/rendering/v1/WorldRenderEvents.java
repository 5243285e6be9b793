// Stand-in for Fabric API's WorldRenderEvents.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only three world render stages; Fabric API's other stages, such as AFTER_SETUP and LAST, are
 * absent.
 */
public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public static final Event<Start> START = new Event<>(ls -> context -> {
        for (Start l : ls) l.onStart(context);
    });

    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(ls -> context -> {
        for (AfterEntities l : ls) l.afterEntities(context);
    });

    public static final Event<End> END = new Event<>(ls -> context -> {
        for (End l : ls) l.onEnd(context);
    });

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
