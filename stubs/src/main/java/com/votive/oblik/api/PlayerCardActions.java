// Stand-in for Oblik's PlayerCardActions: the rows other mods add to Oblik's player card.
package com.votive.oblik.api;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_742;

public final class PlayerCardActions {
    private PlayerCardActions() {}

    public static final String ENTRYPOINT = "oblik:player_card";

    private static List<Provider> providers;

    /** The providers named under the entrypoint key {@code oblik:player_card}, collected on first use. */
    public static synchronized List<Provider> providers() {
        if (providers == null)
            providers = List.copyOf(FabricLoader.getInstance().getEntrypoints(ENTRYPOINT, Provider.class));
        return providers;
    }

    public interface Provider {
        /** The rows for the card of the given player, in order. */
        List<Action> actions(class_742 target);
    }

    /** One row of the card: icon, label, hint, colour (ARGB), greyed out, what a click runs. */
    public record Action(class_2960 icon, String label, String hint, int color, boolean disabled, Runnable run) {}
}
