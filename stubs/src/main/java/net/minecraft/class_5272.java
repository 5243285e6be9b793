// Stand-in for Minecraft's ModelPredicateProviderRegistry: vanilla's bow and crossbow pull/pulling over the item in use; the rest via Fabric's.
package net.minecraft;

import net.fabricmc.fabric.api.object.builder.v1.client.model.FabricModelPredicateProviderRegistry;

public class class_5272 {
    static {
        FabricModelPredicateProviderRegistry.register(class_1802.field_8102, class_2960.method_60656("pull"),
            (stack, world, entity, seed) -> entity == null || entity.method_6030() != stack ? 0F : entity.method_6048() / 20F);
        FabricModelPredicateProviderRegistry.register(class_1802.field_8102, class_2960.method_60656("pulling"),
            (stack, world, entity, seed) -> entity != null && entity.method_6115() && entity.method_6030() == stack ? 1F : 0F);
        // CrossbowItem.getPullProgress: a full pull takes 25 ticks.
        FabricModelPredicateProviderRegistry.register(class_1802.field_8399, class_2960.method_60656("pull"),
            (stack, world, entity, seed) -> entity == null ? 0F : entity.method_6048() / 25F);
        FabricModelPredicateProviderRegistry.register(class_1802.field_8399, class_2960.method_60656("pulling"),
            (stack, world, entity, seed) -> entity != null && entity.method_6115() && entity.method_6030() == stack ? 1F : 0F);
    }

    /** get: the provider for the stack's item under the id, or null. */
    public static class_1800 method_27878(class_1799 stack, class_2960 id) {
        return FabricModelPredicateProviderRegistry.get(stack.method_7909(), id);
    }
}
