/*
 * Holds a fight action during the player's turn until a roleplay line has gone through chat, then
 * runs it, delays it or drops it. gate either runs the action at once, blocks it with a toast, or
 * stores it in pending and opens the chat pre-filled with "/me ". The send-message listeners
 * registered by init decide on each outgoing command or chat message. tick runs delayed actions,
 * drops held ones when the turn ends or the chat closes, and reports typing. render draws the
 * prompt bar. All of this works through shared static fields.
 */
package ignis.fight;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import org.lwjgl.glfw.GLFW;

/** Holds a fight action behind an RP line typed in the "/me " chat and fires it once the line is sent. */
public final class FightRp {
    /**
     * Each kind picks the panel label in what and the verb in go when gate holds an action.
     */
    enum Act { ATTACK, THROW, SPELL, ESCAPE, HEAL, TECH }

    /* Command labels that count as an RP line. */
    private static final Set<String> RP = Set.of("me", "я", "mes", "ame", "melow", "do", "д", "todo");

    /**
     * The held action; non-null means a line is awaited. fire, fireAfterRp, cancel, tick and reset
     * clear it.
     */
    private static Runnable pending;
    /**
     * An action moved out of pending by fireAfterRp, which tick runs once the clock reaches
     * afterAt.
     */
    private static Runnable after;
    private static long afterAt;
    /**
     * Time the action was held; tick waits 500 ms from here before treating a closed chat as
     * final, since the chat opens only in a later client task.
     */
    private static long gateAt;
    private static String what = "";
    private static String go = "";
    /**
     * True when the held action is a potion throw, which only an RP line with a body may release.
     */
    private static boolean must;
    /**
     * Set by the chat key listener on Enter; gate clears it so a press from before the hold does
     * not count.
     */
    private static boolean enter;
    /**
     * Last typing state sent, so FightNet.typing is called only on a change.
     */
    private static boolean typingSent;

    private FightRp() {}

    static boolean active() {
        return pending != null;
    }

    static void gate(Act act, String target, Runnable send) {
        gate(act, target, null, send);
    }

    static void gate(Act act, String target, String why, Runnable send) {
        class_310 mc = class_310.method_1551();
        // For a throw with no stack given, the main-hand stack is checked, and only when a player
        // exists.
        gate(act, target, act == Act.THROW && mc.field_1724 != null ? mc.field_1724.method_6047() : null, why, send);
    }

    /* Throw gated on the given stack rather than the main hand. */
    static void gateThrow(class_1799 item, String target, String why, Runnable send) {
        gate(Act.THROW, target, item, why, send);
    }

    private static void gate(Act act, String target, class_1799 thrown, String why, Runnable send) {
        class_310 mc = class_310.method_1551();
        FightState.State s = FightState.state;
        // A reason blocks the action with a toast in every case. Nothing is held and send never
        // runs.
        if (why != null) {
            FightHud.toast(why);
            return;
        }
        // With no fight state, flag v09 off, not this player's turn or phase, the RP part already
        // done, no player, or the demo running, the action runs at once with no hold.
        if (s == null || !s.v09 || !s.myTurn() || s.phase != FightState.PH_TURN || s.rpDone() || mc.field_1724 == null || FightDemo.ON) {
            send.run();
            return;
        }
        boolean potion = act == Act.THROW && isPotion(thrown);
        int mode = FightConfig.rpLine;
        // Unless the mode is RP_ALWAYS, only potion throws are held; every other action runs
        // immediately.
        if (!potion && mode != FightConfig.RP_ALWAYS) {
            send.run();
            return;
        }
        // Under RP_NEVER a potion cannot be released at all, so it is refused outright rather than
        // held.
        if (potion && mode == FightConfig.RP_NEVER) {
            FightHud.toast("Зелье — только с отыгровкой (п. 2.4): сначала /me — T");
            return;
        }

        // For example, target "Orc" gives " — Orc", while a null or blank target gives an empty
        // suffix.
        String suffix = target != null && !target.isBlank() ? " — " + target : "";
        what = switch (act) {
            case ATTACK -> (s.magicOn() ? "Спец.атака" : s.rangedWeapon() ? "Выстрел" : "Удар") + suffix;
            case THROW -> (potion ? "Зелье" : "Метнуть") + suffix;
            case SPELL -> target == null ? "Заклинание" : target; /* already bears the target's name */
            case ESCAPE -> "Побег";
            case HEAL -> "Перевязка";
            case TECH -> target == null ? "Приём" : target;
        };
        go = switch (act) {
            case ATTACK -> s.magicOn() ? "спец.атака" : s.rangedWeapon() ? "выстрел" : "удар";
            case THROW -> "бросок";
            case SPELL -> "заклинание";
            case ESCAPE -> "побег";
            case HEAL -> "перевязка";
            case TECH -> "приём";
        };
        must = potion;
        // The action is only stored here; gate itself never runs it on this path.
        pending = send;
        enter = false;
        gateAt = System.currentTimeMillis();
        /* Opens the chat as a later client task. */
        mc.method_18858(() -> {
            // pending is checked again because tick or a listener may have cleared it before this
            // task runs.
            if (pending != null) FightScreens.openChat(mc, "/me ");
        });
    }

    static boolean isPotion(class_1799 it) {
        // True for either of two item types; null is false.
        return it != null && (it.method_31574(class_1802.field_8436) || it.method_31574(class_1802.field_8150));
    }

    private static void fire() {
        // pending is cleared before running, so it is already null while r runs.
        Runnable r = pending;
        pending = null;
        if (r != null) r.run();
    }

    /** After the RP line goes out the held action runs 300 ms later. */
    private static void fireAfterRp() {
        after = pending;
        pending = null;
        // An RP sent at t=1000 ms makes the action due at 1300 ms, on the first tick at or after
        // that.
        afterAt = System.currentTimeMillis() + 300;
    }

    private static void cancel(String why) {
        pending = null;
        FightHud.toast(why);
    }

    /**
     * Takes the first word, lowercased, without a leading slash or namespace: "/Minecraft:Me
     * waves" becomes "me".
     */
    private static String label(String cmd) {
        String c = cmd.trim();
        if (c.startsWith("/")) c = c.substring(1);
        int sp = c.indexOf(' ');
        String l = (sp < 0 ? c : c.substring(0, sp)).toLowerCase(Locale.ROOT);
        int ns = l.indexOf(':');
        return ns >= 0 ? l.substring(ns + 1) : l;
    }

    private static boolean hasBody(String cmd) {
        String c = cmd.trim();
        int sp = c.indexOf(' ');
        // "me waves" has a body; "me" and "me   " do not, because trimming removes the trailing
        // spaces.
        return sp >= 0 && !c.substring(sp + 1).isBlank();
    }

    static void init() {
        // Returning false stops the command from being sent. A bare RP label is swallowed and acts
        // as a plain confirmation.
        ClientSendMessageEvents.ALLOW_COMMAND.register(cmd -> {
            if (pending == null) return true;
            if (RP.contains(label(cmd)) && !hasBody(cmd)) {
                /* A bare RP line fires the action without sending the command, unless a potion waits. */
                if (must) {
                    cancel("Зелье — только с отыгровкой (п. 2.4)");
                    return false;
                }
                fire();
                return false;
            }
            return true;
        });
        // Runs for commands actually sent. Any RP label schedules the action; another command
        // cancels a potion and schedules anything else.
        ClientSendMessageEvents.COMMAND.register(cmd -> {
            if (pending == null) return;
            if (RP.contains(label(cmd))) fireAfterRp();
            else if (must) cancel("Действие отменено: зелье — только с отыгровкой (п. 2.4)");
            else fireAfterRp();
        });
        // Runs when the command was blocked elsewhere. An RP line with a body still counts, and a
        // non-potion action goes ahead regardless.
        ClientSendMessageEvents.COMMAND_CANCELED.register(cmd -> {
            if (pending == null) return;
            if (RP.contains(label(cmd)) && hasBody(cmd)) { fireAfterRp(); return; }
            if (!must) fireAfterRp();
        });
        // A plain chat message is not an RP line, so a potion is cancelled and other actions are
        // scheduled.
        ClientSendMessageEvents.CHAT.register(msg -> {
            if (pending == null) return;
            if (must) cancel("Зелье — только с отыгровкой /me (п. 2.4)");
            else fireAfterRp();
        });
        ClientSendMessageEvents.CHAT_CANCELED.register(msg -> {
            if (pending == null) return;
            if (must) cancel("Зелье — только с отыгровкой /me (п. 2.4)");
            else fireAfterRp();
        });

        /* Notes Enter pressed in the chat while an action is held. */
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (FightScreens.isChat(screen)) {
                // The listener always returns true and only records Enter, so key handling is left
                // unchanged.
                ScreenKeyboardEvents.allowKeyPress(screen).register((scr, key, scancode, mods) -> {
                    if (pending != null && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
                        enter = true;
                    }
                    return true;
                });
            }
        });
    }

    static void tick(class_310 mc) {
        FightState.State s = FightState.state;
        boolean myTurn = s != null && s.myTurn() && s.phase == FightState.PH_TURN;
        if (after != null && System.currentTimeMillis() >= afterAt) {
            Runnable r = after;
            after = null;
            // A delayed action is discarded, never kept, when its due time comes after the turn
            // has ended.
            if (myTurn) r.run(); /* a vanished turn never fires the held action */
        }
        if (pending != null) {
            // When the turn ends, the held action is dropped silently, with no toast.
            if (!myTurn) pending = null;
            else if (!FightScreens.isChat(mc.field_1755) && System.currentTimeMillis() - gateAt >= 500) {
                /* The chat closed: Enter fires a non-potion action, anything else cancels. */
                if (enter && !must) fire();
                else cancel(must && enter ? "Зелье — только с отыгровкой (п. 2.4)" : "Действие отменено");
            }
        }
        /* Reports whether the player is typing in the chat on their turn. */
        boolean typing = myTurn && s.v09 && FightScreens.isChat(mc.field_1755);
        // Only transitions are sent, so a chat held open for many ticks sends one message.
        if (typing != typingSent) {
            typingSent = typing;
            FightNet.typing(typing);
        }
    }

    /**
     * must and enter are left as they are; gate sets both again before the next hold.
     */
    static void reset() {
        pending = null;
        after = null;
        typingSent = false;
    }

    static void render(class_332 ctx, class_310 mc, class_327 tr, FightState.State s) {
        boolean chat = FightScreens.isChat(mc.field_1755);
        // The bar is drawn while an action is held, or in the chat on the player's own turn as an
        // early-RP hint.
        if (pending == null && !(chat && s.v09 && s.myTurn() && s.phase == FightState.PH_TURN)) return;

        int sh = FightUi.height(mc);
        float k = FightUi.scale(mc);
        // y is the window value minus 14, divided by scale k, then raised by 2 plus the 18-unit
        // panel height; the next line keeps the panel's bottom at or above sh.
        int y = (int) Math.floor((mc.method_22683().method_4502() - 14) / k) - 2 - 18;
        int x = (int) Math.ceil(2f / k) + 2;
        if (y + 18 > sh) y = sh - 18;

        String chip = "строка: " + FightConfig.rpLineName();
        int cw = tr.method_1727(chip) + 12;
        if (pending == null) {
            /* Hint shown in the chat on the player's turn before any action is held. */
            String early = "Отыгровка заранее";
            String before = "  ·  перед действием";
            // The width adds both text widths, 9 left padding, a 6 gap, the chip width and 6 right
            // padding; the chip sits flush at the right edge.
            int w = tr.method_1727(early) + tr.method_1727(before) + 9 + 6 + cw + 6;
            FightDraw.panel(ctx, x, y, w, 18);
            FightDraw.text(ctx, tr, early, x + 9, y + 5, 0xFFCDBFAE);
            FightDraw.text(ctx, tr, before, x + 9 + tr.method_1727(early), y + 5, 0xFF8D7E72);
            chip(ctx, tr, chip, x + w - 6 - cw, y + 1, cw);
            return;
        }
        String action = what, middle = " — отыгровка до броска", hint = must
                ? "  ·  Enter — " + go + ", только с отыгровкой (п. 2.4)"
                : "  ·  Enter — " + go + ", пусто — без неё";
        String note = "  ·  заранее — T, /me";
        // Same layout as the hint, with four text runs drawn left to right by advancing tx past
        // each.
        int w = tr.method_1727(action) + tr.method_1727(middle) + tr.method_1727(hint) + tr.method_1727(note) + 9 + 6 + cw + 6;
        FightDraw.panel(ctx, x, y, w, 18);
        int tx = x + 9;
        FightDraw.text(ctx, tr, action, tx, y + 5, 0xFFF0B45E);
        tx += tr.method_1727(action);
        FightDraw.text(ctx, tr, middle, tx, y + 5, 0xFFCDBFAE);
        tx += tr.method_1727(middle);
        FightDraw.text(ctx, tr, hint, tx, y + 5, 0xFF8D7E72);
        tx += tr.method_1727(hint);
        FightDraw.text(ctx, tr, note, tx, y + 5, 0xFF8A7A60);
        chip(ctx, tr, chip, x + w - 6 - cw, y + 1, cw);
    }

    /**
     * The mode chip is redrawn each frame and registers hit area "rp_line", whose click cycles the
     * configured mode.
     */
    private static void chip(class_332 ctx, class_327 tr, String label, int x, int y, int w) {
        boolean hov = FightHud.hover(x, y, w, 16);
        FightSkin.button(ctx, x, y, w, 16, hov ? 1 : 0);
        FightDraw.textK(ctx, tr, label, x + 6, y + 4, FightSkin.buttonText(hov ? 1 : 0), 1.0F, true);
        FightHud.hit("rp_line", x, y, w, 16, FightConfig::cycleRpLine);
    }

    /** RP-report text for a spell: name, then the targets joined with a comma. */
    static String spellLabel(String id, List<UUID> targets) {
        FightState.State s = FightState.state;
        String n = "Заклинание";
        if (s != null) for (FightState.Spell sp : s.spells) if (sp.id().equals(id)) n = sp.name();
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < targets.size(); i++) {
            sb.append(i == 0 ? " — " : ", ").append(s == null ? "?" : FightHud.name(s, targets.get(i)));
        }
        return sb.toString();
    }
}
