/*
 * Overrides the model predicates that pick bow and crossbow item models, so fight animations can
 * show a drawn or charged weapon. init registers four wrapped predicates. Each one keeps the
 * original predicate's value unless the FightEmotes query for the entity returns a non-negative
 * number.
 */
package ignis.fight.anim;

import ignis.fight.FightEmotes;

import net.fabricmc.fabric.api.object.builder.v1.client.model.FabricModelPredicateProviderRegistry;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1800;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_5272;

public final class FightItemStates {
    private FightItemStates() {
    }

    public static void init() {
        wrap(class_1802.field_8102, "pull", (entity, fallback) -> {
            float f = FightEmotes.bowPull(entity);
            return f >= 0.0F ? f : fallback;
        });
        wrap(class_1802.field_8102, "pulling", (entity, fallback) -> {
            float f = FightEmotes.bowPull(entity);
            // Pulling becomes a 0/1 flag: any positive pull, such as 0.4, gives 1.0, and exactly 0
            // gives 0.0.
            return f >= 0.0F ? (f > 0.0F ? 1.0F : 0.0F) : fallback;
        });
        wrap(class_1802.field_8399, "charged", (entity, fallback) -> {
            float c = FightEmotes.crossbowCharged(entity);
            return c >= 0.0F ? c : fallback;
        });
        wrap(class_1802.field_8399, "pulling", (entity, fallback) ->
                FightEmotes.crossbowCharged(entity) >= 0.0F ? 0.0F : fallback);
    }

    // Wraps the vanilla predicate; the override applies only to the stack in the main hand.
    private static void wrap(class_1792 item, String name, Over over) {
        class_2960 id = class_2960.method_60656(name);
        // The original provider is captured once, before the replacement is registered; if it is
        // null, the base value is 0.
        class_1800 orig = class_5272.method_27878(new class_1799(item), id);
        FabricModelPredicateProviderRegistry.register(item, id, (stack, world, entity, seed) -> {
            float base = orig == null ? 0.0F : orig.call(stack, world, entity, seed);
            // The stack is compared by identity with what method_6047 returns, so an equal but
            // separate stack keeps the original value.
            if (entity == null || entity.method_6047() != stack) return base;
            return over.apply(entity, base);
        });
    }

    private interface Over {
        float apply(class_1309 entity, float fallback);
    }
}
