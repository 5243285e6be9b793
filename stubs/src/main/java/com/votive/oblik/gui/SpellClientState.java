// Stand-in for Oblik's SpellClientState: the client's list of Oblik abilities and their cooldowns.
package com.votive.oblik.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import standin.Out;

public final class SpellClientState {
    private SpellClientState() {}

    /** The abilities the server last sent (set by the game or the demo). */
    public static volatile List<SpellEntry> spells = List.of();
    /** True once a list has arrived. */
    public static volatile boolean hasData;

    /** When each ability was last cast (ms), for its cooldown. */
    private static final Map<String, Long> CAST_AT = new HashMap<>();

    /** Seconds left on the ability's cooldown since it was last cast here; 0 when ready or unknown. */
    public static synchronized double cooldownLeft(String id) {
        Long at = CAST_AT.get(id);
        if (at == null) return 0;
        for (SpellEntry e : spells) {
            if (e.id().equals(id)) {
                double left = e.cooldown() - (System.currentTimeMillis() - at) / 1000.0;
                return Math.max(0, left);
            }
        }
        return 0;
    }

    /** Asks the server to cast the ability: printed as {@code oblik cast <id>}; its cooldown starts. */
    public static synchronized void cast(String id) {
        CAST_AT.put(id, System.currentTimeMillis());
        Out.line("oblik cast " + id);
    }

    /** Asks the server for a fresh ability list: printed as {@code oblik request}. */
    public static void request() {
        Out.line("oblik request");
    }

    /**
     * One ability: id, name, description, icon name, cooldown (seconds), available, the reason when
     * not, and two trailing values the mod passes as 0 and an empty list.
     */
    public record SpellEntry(String id, String name, String desc, String icon, int cooldown, boolean available,
                             String reason, int level, List<String> tags) {
        public class_2960 iconTexture() {
            return class_2960.method_60655("votiveoblik", "textures/gui/skills/spell_" + icon + ".png");
        }
    }
}
