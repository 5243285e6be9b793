// Stand-in for Fabric API's ClientPreAttackCallback.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_746;

@FunctionalInterface
public interface ClientPreAttackCallback {
    /** Fired before the attack key is handled; true from any listener cancels the attack. */
    Event<ClientPreAttackCallback> EVENT = new Event<>(ls -> (client, player, clickCount) -> {
        for (ClientPreAttackCallback l : ls) if (l.onClientPlayerPreAttack(client, player, clickCount)) return true;
        return false;
    });

    boolean onClientPlayerPreAttack(class_310 client, class_746 player, int clickCount);
}
