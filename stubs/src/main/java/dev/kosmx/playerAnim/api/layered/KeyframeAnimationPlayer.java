// Stand-in for playerAnimator's KeyframeAnimationPlayer: plays a keyframe animation from a tick, in real time (20 ticks a second).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private final int startTick;
    /** When tick 0 was (ms). */
    private final long start;
    private boolean stopped;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this(animation, 0);
    }

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startTick) {
        this.data = animation;
        this.startTick = startTick;
        this.start = System.currentTimeMillis() - startTick * 50L;
    }

    public KeyframeAnimation getData() {
        return data;
    }

    public void stop() {
        stopped = true;
    }

    /** A looping animation plays until stopped; another until its end tick. */
    @Override
    public boolean isActive() {
        if (stopped) return false;
        return data.isInfinite || System.currentTimeMillis() - start < data.endTick * 50L;
    }

    String name() {
        Object n = data.extraData.get("name");
        return n == null ? "?" : n.toString();
    }

    int startTick() {
        return startTick;
    }
}
