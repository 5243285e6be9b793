// Stand-in for EmoteCraft's IEmotePlayerEntity, which EmoteCraft mixes into every client player: its emote, if playing.
package io.github.kosmx.emotes.executor.emotePlayer;

import io.github.kosmx.emotes.main.network.ClientEmotePlay;

public interface IEmotePlayerEntity {
    default boolean isPlayingEmote() {
        return ClientEmotePlay.playing(this) != null;
    }

    default IEmotePlayer emotecraft$getEmote() {
        return ClientEmotePlay.playing(this);
    }
}
