/*
 * Saves debug screenshots at fixed delays after fight actions and outcomes, and logs layout data
 * for them, but only when the JVM property is set. `init` registers two listeners that queue named
 * shots, each with a due time in milliseconds. `tick` logs positions at most every 500 ms and
 * takes at most one due shot per call. Both listeners share `count`, so each outcome's shots carry
 * the number of the most recent captured action.
 */
package ignis.fight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_318;

/** Отладочные скриншоты через заданные промежутки после действий и исходов боя. */
final class FxShots {
    private FxShots() {}

    /**
     * Read once when the class loads; `Boolean.getBoolean` is true only when the property equals
     * "true", ignoring case.
     */
    static final boolean ON = Boolean.getBoolean("votivefight.fxshots");

    private record Shot(long at, String name) {}

    /**
     * Not sorted: `tick` scans in insertion order and takes the first entry whose time has passed.
     */
    private static final List<Shot> queue = new ArrayList<>();
    private static int count;
    /**
     * Time of the last position log; zero at start, so the first eligible call logs.
     */
    private static long posAt;

    /** Раз в 500 мс пишет в лог экранные позиции участников, зоны кликов HUD и состояние чата под курсором. */
    private static void logPositions(class_310 client) {
        long now = System.currentTimeMillis();
        // `posAt` is left unchanged when there is no world or player, so logging starts on the
        // first tick where both exist.
        if (now - posAt < 500 || client.field_1687 == null || client.field_1724 == null) return;
        posAt = now;
        FightState.State st = FightState.state;
        if (st == null) return;
        int s = FightUi.pixels(client);
        double guiToScreen = (double) client.method_22683().method_4480()
                / client.method_22683().method_4489();
        if (st.started()) {
            for (FightState.Entry e : st.entries) {
                class_1657 pl = client.field_1687.method_18470(e.uuid());
                if (pl == null) continue;
                // Projects a point at 60% of the player's height above their position; players
                // whose projection is null are skipped.
                float[] p = FightProject.toUi(pl.method_19538().method_1031(0, pl.method_17682() * 0.6, 0));
                if (p != null)
                    FightFx.LOG.info("[vfstand] pos {} {} {} tac={}", e.uuid(),
                            Math.round(p[0] * s * guiToScreen), Math.round(p[1] * s * guiToScreen),
                            FightTactical.active());
            }
        }
        FightFx.LOG.info("[vfstand] hits {}", FightHud.hitsDump(s * guiToScreen));
        // чат: стиль под курсором и нижняя строка со всплывающей подсказкой
        double cx = client.field_1729.method_1603() * client.method_22683().method_4486()
                / client.method_22683().method_4480();
        double cy = client.field_1729.method_1604() * client.method_22683().method_4502()
                / client.method_22683().method_4507();
        class_2583 chatHere = FightScreens.chatStyleAt(client, cx, cy);
        double toScreen = (double) client.method_22683().method_4480()
                / client.method_22683().method_4486();
        // Walks up from the bottom row and stops at the first match, so only the lowest matching
        // line is logged; row 0 is never checked.
        for (int gy = client.method_22683().method_4502() - 1; gy > 0; gy--) {
            class_2583 s2 = FightScreens.chatStyleAt(client, 12.0, gy);
            if (s2 != null && s2.method_10969() != null) {
                FightFx.LOG.info("[vfstand] chathover {} {}", Math.round(12 * toScreen),
                        Math.round(gy * toScreen));
                break;
            }
        }
        FightFx.LOG.info("[vfstand] chat {} {} hover={} cam={} screen={}",
                Math.round(client.field_1729.method_1603()), Math.round(client.field_1729.method_1604()),
                chatHere != null && chatHere.method_10969() != null,
                client.method_1560() == client.field_1724 ? "player"
                        : client.method_1560() == null ? "null"
                                : client.method_1560().getClass().getSimpleName(),
                client.field_1755 == null ? "none"
                        : client.field_1755.getClass().getSimpleName());
    }

    static void init() {
        if (!ON) return;
        FightFx.onAction.add(a -> {
            // Actions below `M_MAGIC` return before `count` is incremented, so numbering counts
            // only captured actions.
            if (a.mode() < FightFx.M_MAGIC) return;
            // Example: if this is the third captured action and its mode is 5, the base is
            // "fx03_m5" and the shots are "fx03_m5_a350" through "fx03_m5_a2600".
            String base = String.format("fx%02d_m%d", ++count, a.mode());
            for (int dt : new int[] { 350, 1200, 1500, 1800, 2600 })
                queue.add(new Shot(a.at() + dt, base + "_a" + dt));
        });
        FightFx.onOutcome.add(o -> {
            // Uses `count` without incrementing it, so these names match the latest action.
            String base = String.format("fx%02d_x%d", count, o.result());
            for (int dt : new int[] { 40, 220, 700, 1800 })
                queue.add(new Shot(o.at() + dt, base + "_o" + dt));
        });
    }

    static void tick(class_310 client) {
        if (ON) logPositions(client);
        if (!ON || queue.isEmpty() || client.method_1522() == null) return;
        long now = System.currentTimeMillis();
        for (Shot s : queue) {
            if (s.at() <= now) {
                // Removing while iterating is only sound because of the `return` right after it;
                // continuing the loop would throw `ConcurrentModificationException`.
                queue.remove(s);
                class_318.method_22690(client.field_1697,
                        s.name() + ".png", client.method_1522(), m -> {});
                return; // по одному снимку за тик
            }
        }
    }
}
