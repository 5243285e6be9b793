// Stand-in for Fabric API's FabricModelPredicateProviderRegistry: keeps the item -> id -> provider map.
package net.fabricmc.fabric.api.object.builder.v1.client.model;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1800;
import net.minecraft.class_2960;

public final class FabricModelPredicateProviderRegistry {
    private FabricModelPredicateProviderRegistry() {}

    private static final Map<class_1792, Map<class_2960, class_1800>> PROVIDERS = new IdentityHashMap<>();

    /** Replaces any provider the item had under that id. */
    public static synchronized void register(class_1792 item, class_2960 id, class_1800 provider) {
        PROVIDERS.computeIfAbsent(item, i -> new HashMap<>()).put(id, provider);
    }

    /** The provider registered for the item under the id, or null (the model predicate registry's lookup asks here). */
    public static synchronized class_1800 get(class_1792 item, class_2960 id) {
        Map<class_2960, class_1800> m = PROVIDERS.get(item);
        return m == null ? null : m.get(id);
    }
}
