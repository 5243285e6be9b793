// Stand-in for Minecraft's ModelPredicateProviderRegistry: the stand-in registers no vanilla predicates, only Fabric's.
package net.minecraft;

import net.fabricmc.fabric.api.object.builder.v1.client.model.FabricModelPredicateProviderRegistry;

public class class_5272 {
    /** get: the provider for the stack's item under the id, or null. */
    public static class_1800 method_27878(class_1799 stack, class_2960 id) {
        return FabricModelPredicateProviderRegistry.get(stack.method_7909(), id);
    }
}
