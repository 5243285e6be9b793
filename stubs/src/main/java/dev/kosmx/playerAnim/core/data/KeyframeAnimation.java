// Stand-in for playerAnimator's KeyframeAnimation: the clip's length, loop and name (its moves are not kept).
package dev.kosmx.playerAnim.core.data;

import java.util.HashMap;
import java.util.Map;

public final class KeyframeAnimation {
    public final int endTick;
    public final boolean isInfinite;
    public final Map<String, Object> extraData = new HashMap<>();

    public KeyframeAnimation(int endTick, boolean isInfinite) {
        this.endTick = endTick;
        this.isInfinite = isInfinite;
    }
}
