/*
 * Pauses a looping emote when the local player starts moving and replays it once they stand still
 * again, only while a fight has started. tick records the emote that is playing and stops it on
 * movement input unless it is forced or method_5765 returns true. After eight still ticks it
 * restarts the remembered animation. emoting lets other code treat the local player as still
 * emoting during that pause. The nested Api resolves the emote library reflectively on first use,
 * and any failure turns the feature off.
 */
package ignis.fight.anim;

import ignis.fight.FightFx;
import ignis.fight.FightState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class FightEmoteStep {
    /**
     * The looping animation to restart; it is set only from an animation whose isInfinite field is
     * true, so one-shot emotes are never resumed.
     */
    private static Object resume;
    /**
     * Last animation seen playing, compared by identity so resume is re-evaluated only when a
     * different animation starts.
     */
    private static Object seen;
    /**
     * True only when stop() reported success on movement; without it an emote that ended on its
     * own or was stopped elsewhere would be resumed.
     */
    private static boolean stoppedByStep;
    /**
     * Consecutive qualifying ticks counted toward the resume threshold of eight.
     */
    private static int still;

    private FightEmoteStep() {
    }

    public static void tick(class_310 mc) {
        class_746 me = mc.field_1724;
        FightState.State s = FightState.state;
        // Leaving the fight or losing the library resets the pause state, so nothing resumes
        // later.
        if (me == null || me.field_3913 == null || s == null || !s.started() || !Api.ok()) {
            seen = null;
            resume = null;
            stoppedByStep = false;
            return;
        }
        // Movement means a nonzero field_3905 or field_3907, or a true field_3904, on the input
        // object.
        boolean stepping = me.field_3913.field_3905 != 0.0F || me.field_3913.field_3907 != 0.0F
                || me.field_3913.field_3904;
        try {
            if (Api.playing(me)) {
                Object cur = Api.data(me);
                if (cur != null && cur != seen) {
                    seen = cur;
                    resume = Api.infinite(cur) ? cur : null;
                }
                stoppedByStep = false;
                still = 0;
                // The stop happens on the first moving tick; on the next tick playing is false and
                // the code falls through to the resume checks.
                if (stepping && !me.method_5765() && !Api.forced()) {
                    stoppedByStep = Api.stop();
                }
                return;
            }
            if (!stoppedByStep || resume == null) {
                seen = null;
                resume = null;
                stoppedByStep = false;
                return;
            }
            // Any of these conditions resets the count, so seven still ticks followed by one step
            // means eight more still ticks are needed.
            if (stepping || me.method_5765() || !me.method_24828() || me.method_5715() || me.method_5799()) {
                still = 0;
                return;
            }
            // Resume the looping emote only after standing still for a few ticks.
            if (++still < 8) return;
            still = 0;
            if (Api.start(resume)) {
                seen = resume;
            } else {
                resume = null;
                stoppedByStep = false;
            }
        } catch (Throwable t) {
            Api.fail(t);
        }
    }

    public static boolean emoting(class_1657 p) {
        if (p == null || !Api.ok()) return false;
        // While paused, the local player is reported as emoting even though nothing is playing.
        if (p == class_310.method_1551().field_1724 && stoppedByStep && resume != null) return true;
        try {
            return Api.playing(p);
        } catch (Throwable t) {
            Api.fail(t);
            return false;
        }
    }

    private static final class Api {
        private static boolean tried;
        private static boolean broken;
        private static Method isPlaying;
        private static Method getEmote;
        private static Method getData;
        private static Method stop;
        private static Method start;
        private static Method forced;
        private static Field isInfinite;

        static boolean ok() {
            // Lookup is attempted once; tried is set first so a failure is not retried every tick.
            if (!tried) {
                tried = true;
                try {
                    ClassLoader cl = FightEmoteStep.class.getClassLoader();
                    Class<?> ent = Class.forName("io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity", false, cl);
                    Class<?> pl = Class.forName("io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayer", false, cl);
                    Class<?> play = Class.forName("io.github.kosmx.emotes.main.network.ClientEmotePlay", false, cl);
                    Class<?> anim = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation", false, cl);
                    isPlaying = ent.getMethod("isPlayingEmote");
                    getEmote = ent.getMethod("emotecraft$getEmote");
                    getData = pl.getMethod("getData");
                    stop = play.getMethod("clientStopLocalEmote");
                    start = play.getMethod("clientStartLocalEmote", anim);
                    forced = play.getMethod("isForcedEmote");
                    isInfinite = anim.getField("isInfinite");
                } catch (Throwable t) {
                    broken = true;
                }
            }
            return !broken;
        }

        static boolean playing(Object p) throws Exception {
            return (Boolean) isPlaying.invoke(p);
        }

        static Object data(Object p) throws Exception {
            Object e = getEmote.invoke(p);
            return e == null ? null : getData.invoke(e);
        }

        static boolean infinite(Object a) throws Exception {
            return isInfinite.getBoolean(a);
        }

        static boolean forced() throws Exception {
            return (Boolean) forced.invoke(null);
        }

        static boolean stop() throws Exception {
            return (Boolean) stop.invoke(null);
        }

        static boolean start(Object a) throws Exception {
            return (Boolean) start.invoke(null, a);
        }

        static void fail(Throwable t) {
            if (broken) return;
            broken = true;
            FightFx.LOG.warn("[votivefight] эмоции EmoteCraft в бою: {}", t.toString());
        }
    }
}
