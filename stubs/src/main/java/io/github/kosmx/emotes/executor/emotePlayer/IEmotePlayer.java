// Stand-in for EmoteCraft's IEmotePlayer: the emote a player plays.
package io.github.kosmx.emotes.executor.emotePlayer;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public interface IEmotePlayer {
    KeyframeAnimation getData();
}
