// Stand-in for playerAnimator's PlayerAnimationAccess: each client player's animation stack.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import net.minecraft.class_742;

public final class PlayerAnimationAccess {
    private PlayerAnimationAccess() {}

    private static final Map<class_742, AnimationStack> STACKS = new WeakHashMap<>();

    /**
     * Never throws here; playerAnimator's throws for players lacking its mixin.
     */
    public static synchronized AnimationStack getPlayerAnimLayer(class_742 player) {
        return STACKS.computeIfAbsent(player, p -> new AnimationStack(p.method_5477().getString()));
    }
}
