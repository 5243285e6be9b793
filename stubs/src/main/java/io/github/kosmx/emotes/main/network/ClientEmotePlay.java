// Stand-in for EmoteCraft's ClientEmotePlay: starts and stops the local player's emote on its animation stack; prints both.
package io.github.kosmx.emotes.main.network;

import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayer;
import net.minecraft.class_310;
import net.minecraft.class_746;
import standin.Out;

public final class ClientEmotePlay {
    private ClientEmotePlay() {}

    /** The emote each player plays, kept while it is active. */
    private static final Map<Object, Emote> EMOTES = new WeakHashMap<>();

    /** An emote on the player's animation stack. */
    private static final class Emote extends KeyframeAnimationPlayer implements IEmotePlayer {
        Emote(KeyframeAnimation a) {
            super(a);
        }
    }

    /** The player's running emote, or null (what {@code IEmotePlayerEntity} answers from). */
    public static synchronized IEmotePlayer playing(Object player) {
        Emote e = EMOTES.get(player);
        return e != null && e.isActive() ? e : null;
    }

    /** Plays the emote on the local player (the emote menu's call); false without a player. */
    public static synchronized boolean clientStartLocalEmote(KeyframeAnimation emote) {
        class_746 me = class_310.method_1551().field_1724;
        if (me == null || emote == null) return false;
        Emote old = EMOTES.remove(me);
        if (old != null) { old.stop(); PlayerAnimationAccess.getPlayerAnimLayer(me).removeLayer(old); }
        Emote e = new Emote(emote);
        EMOTES.put(me, e);
        PlayerAnimationAccess.getPlayerAnimLayer(me).addAnimLayer(1000, e);
        Out.line("emote " + me.method_5477().getString() + " start " + emote.extraData.getOrDefault("name", "?"));
        return true;
    }

    /** Stops the local player's emote; false when none plays. */
    public static synchronized boolean clientStopLocalEmote() {
        class_746 me = class_310.method_1551().field_1724;
        Emote e = me == null ? null : EMOTES.remove(me);
        if (e == null || !e.isActive()) return false;
        e.stop();
        PlayerAnimationAccess.getPlayerAnimLayer(me).removeLayer(e);
        Out.line("emote " + me.method_5477().getString() + " stop");
        return true;
    }

    /** Whether the server forced the running emote (no server forces one here). */
    public static boolean isForcedEmote() {
        return false;
    }
}
