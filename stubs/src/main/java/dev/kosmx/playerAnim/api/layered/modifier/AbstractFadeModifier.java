// Stand-in for playerAnimator's AbstractFadeModifier: a fade of some ticks.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

public abstract class AbstractFadeModifier {
    private final int length;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    public int length() {
        return length;
    }

    /**
     * The ease is ignored here; playerAnimator's fade follows it.
     */
    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length) {};
    }
}
