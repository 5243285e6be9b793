// Stand-in for playerAnimator's AnimationStack: one player's animation layers; active while any of them is.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

public class AnimationStack {
    private final List<IAnimation> layers = new ArrayList<>();
    /** The owner's name, for what the layers print. */
    final String owner;

    public AnimationStack(String owner) {
        this.owner = owner;
    }

    public void addAnimLayer(int priority, IAnimation layer) {
        if (layer instanceof ModifierLayer<?> m) m.owner = owner;
        layers.add(layer);
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.remove(layer);
    }

    /** Whether any layer plays. */
    public boolean isActive() {
        for (IAnimation a : layers) if (a.isActive()) return true;
        return false;
    }
}
