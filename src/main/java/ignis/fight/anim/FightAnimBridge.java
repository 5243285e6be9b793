/*
 * Drives body animations from a separate animation library entirely through reflection, so the
 * game runs whether or not that library is present. Api looks up every needed class, method and
 * constructor once, when this class loads; if any lookup throws, API stays null and every public
 * method returns early. parse turns a stream into one animation object, play attaches a per-player
 * modifier layer through attach and swaps a keyframe player into it with a fade, and stop and
 * active find that layer again in SLOTS. Any reflective failure in play or stop goes through fail,
 * which disables the bridge for good and drops every slot.
 */
package ignis.fight.anim;

import ignis.fight.FightFx;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_742;

public final class FightAnimBridge {
    /**
     * Priority passed to addAnimLayer when a player's layer is first registered; every player gets
     * the same value.
     */
    public static final int LAYER = 2700;

    private static final Api API = Api.tryResolve();
    /**
     * Set only by fail and never reset here, so after the first runtime failure available() stays
     * false; volatile so a write on one thread is seen by readers on another.
     */
    private static volatile boolean broken;

    /**
     * The weak owner reference lets a slot be recognised as stale when the entity instance behind
     * a UUID is replaced or collected, without the map keeping that entity alive.
     */
    private record Slot(WeakReference<class_742> owner, Object layer) {
    }

    /**
     * At most one slot per UUID from method_5667; attach overwrites the entry when the stored
     * owner is not the same instance.
     */
    private static final Map<UUID, Slot> SLOTS = new ConcurrentHashMap<>();

    private FightAnimBridge() {
    }

    public static boolean available() {
        return API != null && !broken;
    }

    /**
     * Keeps only the first animation of the decoded collection; a null or empty collection yields
     * null, and so does a decode error, which is logged but does not set broken.
     */
    public static Object parse(InputStream stream) {
        if (!available()) return null;
        try {
            Collection<?> clips = (Collection<?>) API.decode.invoke(API.codec, stream);
            return clips == null || clips.isEmpty() ? null : clips.iterator().next();
        } catch (Throwable t) {
            FightFx.LOG.warn("[votivefight] эмоция боя не разобрана: {}", t.toString());
            return null;
        }
    }

    public static void play(class_742 player, Object animation, int fadeTicks) {
        play(player, animation, fadeTicks, 0);
    }

    public static void play(class_742 player, Object animation, int fadeTicks, int startTick) {
        if (!available() || animation == null || player == null) return;
        try {
            Object layer = attach(player);
            if (layer == null) return;
            // A positive startTick uses the two-argument constructor only if it was found;
            // otherwise the clip starts from the beginning and startTick is ignored.
            Object clip = startTick > 0 && API.newKeyframePlayerAt != null
                    ? API.newKeyframePlayerAt.newInstance(animation, startTick)
                    : API.newKeyframePlayer.newInstance(animation);
            // The fade length is clamped to at least one tick, so a fadeTicks of 0 or -5 gives a
            // 1-tick fade.
            Object fade = API.standardFadeIn.invoke(null, Math.max(1, fadeTicks), API.easeInOutSine);
            // The layer's current animation is replaced rather than stacked, fading into the new
            // clip.
            API.replaceWithFade.invoke(layer, fade, clip, true);
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void stop(class_742 player, int fadeTicks) {
        if (!available() || player == null) return;
        Slot slot = SLOTS.get(player.method_5667());
        // The identity check ignores a slot left by an earlier entity instance with the same UUID;
        // attach replaces such a slot on the next play.
        if (slot == null || slot.owner().get() != player) return;
        try {
            Object fade = API.standardFadeIn.invoke(null, Math.max(1, fadeTicks), API.easeInOutSine);
            // Passing null as the new animation fades the layer to nothing, while the layer itself
            // stays registered on the player's stack.
            API.replaceWithFade.invoke(slot.layer(), fade, null, false);
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static boolean active(class_742 player) {
        if (!available() || player == null) return false;
        Slot slot = SLOTS.get(player.method_5667());
        if (slot == null || slot.owner().get() != player) return false;
        try {
            // Errors here return false without calling fail, so a mere query never disables the
            // bridge.
            return (Boolean) API.isActive.invoke(slot.layer());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Drops slots whose entity was collected or for which method_31481 returns true; layers
     * already added to a live player's stack are not touched.
     */
    public static void clear() {
        SLOTS.values().removeIf(s -> {
            class_742 p = s.owner().get();
            return p == null || p.method_31481();
        });
    }

    /**
     * Unlike active, this asks the player's whole animation stack, so it needs no slot and also
     * reports animations not started through this class.
     */
    public static boolean anyActive(class_742 player) {
        if (!available() || player == null) return false;
        try {
            return (Boolean) API.stackIsActive.invoke(API.getPlayerAnimLayer.invoke(null, player));
        } catch (Throwable t) {
            return false;
        }
    }

    // Reuses the player's layer, or registers a fresh one if the entity instance changed.
    private static Object attach(class_742 player) throws Exception {
        UUID id = player.method_5667();
        Slot slot = SLOTS.get(id);
        // A different instance under the same UUID makes the old slot unusable, so a fresh layer
        // is added to the new instance's stack and the map entry is replaced.
        if (slot != null && slot.owner().get() != player) {
            slot = null;
        }
        if (slot == null) {
            Object stack = API.getPlayerAnimLayer.invoke(null, player);
            Object layer = API.newModifierLayer.newInstance();
            API.addAnimLayer.invoke(stack, LAYER, layer);
            slot = new Slot(new WeakReference<>(player), layer);
            SLOTS.put(id, slot);
        }
        return slot.layer();
    }

    private static void fail(Throwable t) {
        // Only the first failure clears the slots and logs; later ones return at once.
        if (broken) return;
        broken = true;
        SLOTS.clear();
        FightFx.LOG.warn("[votivefight] playerAnimator отказал — бой без анимаций тела: {}", t.toString());
    }

    private static final class Api {
        final Class<?> iAnimation;
        final Method getPlayerAnimLayer;
        final Method addAnimLayer;
        final Method replaceWithFade;
        final Method standardFadeIn;
        final Method decode;
        final Method isActive;
        final Method stackIsActive;
        final Constructor<?> newModifierLayer;
        final Constructor<?> newKeyframePlayer;
        final Constructor<?> newKeyframePlayerAt;
        final Object easeInOutSine;
        final Object codec;

        /**
         * Any missing class, method, field or constructor throws out of here and is caught by
         * tryResolve; only the start-tick constructor is allowed to be absent.
         */
        private Api() throws Exception {
            ClassLoader cl = FightAnimBridge.class.getClassLoader();
            // Passing false loads the class without running its static initialisation.
            this.iAnimation = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation", false, cl);
            Class<?> access = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess", false, cl);
            Class<?> stack = Class.forName("dev.kosmx.playerAnim.api.layered.AnimationStack", false, cl);
            Class<?> modifierLayer = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer", false, cl);
            Class<?> keyframePlayer = Class.forName("dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer", false, cl);
            Class<?> keyframeAnim = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation", false, cl);
            Class<?> fade = Class.forName("dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier", false, cl);
            Class<?> ease = Class.forName("dev.kosmx.playerAnim.core.util.Ease", false, cl);
            Class<?> codecClass = Class.forName("dev.kosmx.playerAnim.minecraftApi.codec.EmotecraftGsonCodec", false, cl);
            this.getPlayerAnimLayer = access.getMethod("getPlayerAnimLayer", class_742.class);
            this.addAnimLayer = stack.getMethod("addAnimLayer", int.class, iAnimation);
            this.replaceWithFade = modifierLayer.getMethod("replaceAnimationWithFade", fade, iAnimation, boolean.class);
            this.isActive = modifierLayer.getMethod("isActive");
            this.stackIsActive = stack.getMethod("isActive");
            this.standardFadeIn = fade.getMethod("standardFadeIn", int.class, ease);
            this.decode = codecClass.getMethod("decode", InputStream.class);
            // The codec and the easing value are read from static fields once, so every decode and
            // every fade reuses the same instances.
            this.codec = codecClass.getField("INSTANCE").get(null);
            this.easeInOutSine = ease.getField("INOUTSINE").get(null);
            this.newModifierLayer = modifierLayer.getConstructor();
            this.newKeyframePlayer = keyframePlayer.getConstructor(keyframeAnim);
            // Older versions have no start-tick constructor.
            Constructor<?> at = null;
            try {
                at = keyframePlayer.getConstructor(keyframeAnim, int.class);
            } catch (NoSuchMethodException ignored) {
            }
            this.newKeyframePlayerAt = at;
        }

        static Api tryResolve() {
            try {
                return new Api();
            } catch (Throwable t) {
                FightFx.LOG.info("[votivefight] playerAnimator не найден — бой без анимаций тела");
                return null;
            }
        }
    }
}
