// Stand-in for playerAnimator's ModifierLayer: holds one animation, swaps it with a fade; prints what it plays or stops.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private T animation;
    /** End of the running fade from the previous animation (ms), 0 when none. */
    private long fadeUntil;
    String owner = "?";

    public ModifierLayer() {
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fade, T newAnimation, boolean fadeFromNothing) {
        if (fadeFromNothing || animation != null && animation.isActive())
            fadeUntil = System.currentTimeMillis() + fade.length() * 50L;
        animation = newAnimation;
        if (newAnimation instanceof KeyframeAnimationPlayer k)
            standin.Out.line("anim " + owner + " play " + k.name() + " fade " + fade.length()
                    + (k.startTick() > 0 ? " tick " + k.startTick() : ""));
        else if (newAnimation == null) standin.Out.line("anim " + owner + " stop fade " + fade.length());
    }

    /** Active while its animation plays or a fade runs. */
    @Override
    public boolean isActive() {
        return animation != null && animation.isActive() || System.currentTimeMillis() < fadeUntil;
    }
}
