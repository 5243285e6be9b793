// Stand-in for playerAnimator's IAnimation: an animation that is active or not.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();
}
