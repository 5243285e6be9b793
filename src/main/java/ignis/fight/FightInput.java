/*
 * Turns keys, mouse clicks and gaze direction into fight actions for the local player. The client
 * calls tick once per frame, and it runs the handlers in a fixed order. Attack clicks are routed
 * through onAttack. Every choice of target goes through pick or aimedAt, which test a direct
 * crosshair hit first, then a mount covering its rider, then the smallest gaze angle, then a ray
 * through the hitboxes. register must run before tick so that CURSOR exists and own planned
 * actions can schedule a swing. The static fields swingAt and bowTicks carry state from one tick
 * to the next.
 */
package ignis.fight;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_3959;
import net.minecraft.class_3966;
import org.lwjgl.glfw.GLFW;

/**
 * Ввод в бою: клавиши хода, ЛКМ/ПКМ по участникам, выбор цели и локальный взмах.
 */
public final class FightInput {
    private FightInput() {}

    private static int soundTick;
    /**
     * Zero means no swing is pending. onOwnAction sets it, and localSwing clears it once its time
     * has come, whether or not the swing is shown.
     */
    private static long swingAt;                           // момент локального взмаха (мс эпохи)
    /**
     * Refreshed on every tick while the bow is drawn. handleBow reads it once on the first tick
     * after release and then zeroes it, so each draw can fire at most one shot.
     */
    private static int bowTicks;                           // сколько тиков натянут лук

    /**
     * Stays null until register runs, so cursorKeyName and cursorHeld both guard against that.
     */
    static class_304 CURSOR;

    /**
     * target is always the participant player, and mount is true when the aim landed on that
     * player's mount. reach is true only for a pick from a direct crosshair hit through asMember.
     * Every other stage of pick returns false.
     */
    public record Pick(class_1657 target, boolean mount, double dist, boolean reach) {}

    static void register() {
        // Call this once at setup. Calling it again would register the binding and the listener a
        // second time.
        CURSOR = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votivefight.cursor", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_LEFT_ALT, "key.categories.votivefight"));
        FightFx.onAction.add(FightInput::onOwnAction);
    }

    /** Планирует локальный взмах под собственное запланированное действие. */
    private static void onOwnAction(FightFx.Action a) {
        class_310 mc = class_310.method_1551();
        // Only this player's own planned actions schedule a swing. Actions from other actors and
        // unplanned actions change nothing.
        if (mc.field_1724 == null || !a.actor().equals(mc.field_1724.method_5667()) || !a.planned()) {
            return;
        }
        // Melee modes swing 150 ms before impact and thrown modes swing 100 ms before launch. For
        // example, an impact at 5000 ms gives swingAt 4850. Other modes leave any earlier schedule
        // as it is.
        switch (a.mode()) {
            case FightFx.M_MELEE, FightFx.M_POMMEL, FightFx.M_PUNCH -> swingAt = a.impact() - 150;
            case FightFx.M_THROW, FightFx.M_TRIDENT -> swingAt = a.launch() - 100;
            default -> {}
        }
    }

    /** Взмах рукой в назначенный момент; опоздавший взмах пропускаем. */
    private static void localSwing(class_310 mc) {
        if (swingAt == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < swingAt) {
            return;
        }
        // A swing more than 400 ms overdue is dropped. For example, with swingAt 1000 and a tick
        // at 1450, late is true and the hand does not move.
        boolean late = now - swingAt > 400;
        // The schedule is cleared before the remaining checks, so a skipped swing is used up and
        // never comes back on a later tick.
        swingAt = 0;
        if (late || !mc.field_1690.method_31044().method_31034()
                || FightTactical.active() || FightCamera.isOverriding()) {
            return;
        }
        mc.field_1724.method_23667(class_1268.field_5808, false);
    }

    /** Смотрит ли игрок на участника в пределах дальности. */
    static boolean aimedAt(class_310 mc, UUID u, double far) {
        if (u == null || mc.field_1724 == null || mc.field_1687 == null) {
            return false;
        }
        class_1657 pe = mc.field_1687.method_18470(u);
        if (pe == null) {
            return false;
        }
        // Прицел прямо на участнике или на его ездовом.
        if (mc.field_1765 instanceof class_3966 eh
                && (eh.method_17782() == pe || pe.method_5854() != null
                && eh.method_17782() == pe.method_5854())) {
            return true;
        }
        var eye = mc.field_1724.method_5836(1f);
        var look = mc.field_1724.method_5828(1f);
        // The vector runs from the eye to a point 0.6 of the target's height above its feet, which
        // aims at the chest.
        var to = pe.method_19538().method_1031(0, pe.method_17682() * 0.6, 0).method_1020(eye);
        double d = to.method_1033();
        // far gets 0.5 of slack. The 0.01 floor keeps the 1/d division below from blowing up when
        // the target is right at the eye.
        if (d > far + 0.5 || d < 0.01) {
            return false;
        }
        // Угол до груди цели с поправкой на её ширину вблизи.
        double ang = Math.acos(Math.min(1, look.method_1026(to.method_1021(1 / d)))) - Math.min(0.08, 0.6 / d);
        if (ang < 0.13
                && mc.field_1724.method_6057(pe)) {
            return true;
        }
        // Иначе — луч взгляда по хитбоксу, не дальше первой стены.
        var end = eye.method_1019(look.method_1021(far + 0.5));
        var hit = mc.field_1687.method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, mc.field_1724));
        // When the block ray hits nothing, the wall sits at the full reach of far + 0.5.
        double wall = hit.method_17783() == class_239.class_240.field_1333
                ? far + 0.5 : hit.method_17784().method_1022(eye);
        // The hitbox is grown by 0.15 on each side. hitDist returns MAX_VALUE on a miss, and that
        // is never less than wall.
        return hitDist(pe.method_5829().method_1014(0.15), eye, end) < wall;
    }

    /** Название привязанной клавиши без пометок «левый/правый». */
    static String cursorKeyName() {
        if (CURSOR == null) {
            return "Alt";
        }
        String n = CURSOR.method_16007().getString();
        // Drops side words in English and Russian, so "Left Alt" becomes "Alt". Only the exact
        // spellings listed are removed.
        for (String drop : new String[]{" слева", " справа", "Left ", "Right ", "Левый ", "Правый "}) {
            n = n.replace(drop, "");
        }
        return n.trim();
    }

    /** Физически ли зажата клавиша курсора — по сырому состоянию клавиатуры. */
    static boolean cursorHeld(class_310 mc) {
        if (CURSOR == null || CURSOR.method_1415()) {
            return false;
        }
        var k = KeyBindingHelper.getBoundKeyOf(CURSOR);
        if (k.method_1442() != class_3675.class_307.field_1668) {
            // Читаем только клавиши клавиатуры.
            return false;
        }
        // Reads the raw key state through the window handle and not the binding's press queue, so
        // no queued presses are used up.
        return class_3675.method_15987(mc.method_22683().method_4490(), k.method_1444());
    }

    static void tick(class_310 mc) {
        if (mc.field_1724 == null) {
            return;
        }
        // The tactical state and the perspective key are handled before screens open, so a toggle
        // made on this tick is seen in the choice below.
        FightTactical.tick(mc);
        handlePerspective(mc);
        // Only one screen can open per tick. Priority goes to the tactical screen, then the watch
        // screen, then the cursor watch screen, which needs both clickable HUD items and a held
        // cursor key.
        if (mc.field_1755 == null && FightTactical.active()) {
            mc.method_1507(new FightTacticalScreen());
        } else if (mc.field_1755 == null && FightCamera.wantsWatch()) {
            mc.method_1507(new FightWatchScreen(false));
        } else if (mc.field_1755 == null && FightHud.hasClickable() && cursorHeld(mc)) {
            mc.method_1507(new FightWatchScreen(true));
        }
        // handleReactionUse must run before handleAimUse. Both drain the same use-key queue, so
        // during a passable reaction the right click passes the reaction and the aim step sees no
        // press.
        handleReactionUse(mc);
        FightRp.tick(mc);
        SpellAim.tick(mc);
        handleAimUse(mc);
        handleTurnKeys(mc);
        handleBow(mc);
        localSwing(mc);
        if (FightDemo.ON) {
            FightDemo.tick(mc);
        }
        if (FightProbe.ON) {
            FightProbe.tick(mc);
        }
    }

    /** В бою клавиша смены вида переключает тактический режим. */
    private static void handlePerspective(class_310 mc) {
        FightState.State s = FightState.state;
        if (s == null || !s.started() || FightCamera.freecam(mc)) {
            return;
        }
        boolean pressed = false;
        // All presses queued this tick are drained and treated as a single toggle. The drain
        // happens before the screen check, so presses made while a screen is open are thrown away
        // and do not fire later.
        while (mc.field_1690.field_1824.method_1436()) {
            pressed = true;
        }
        if (!pressed || mc.field_1755 != null) {
            return;
        }
        FightTactical.toggle();
    }

    /** Выстрел из натянутого лука при отпускании — атака по цели. */
    private static void handleBow(class_310 mc) {
        FightState.State s = FightState.state;
        boolean using = mc.field_1724.method_6115()
                && mc.field_1724.method_6030().method_31574(class_1802.field_8102);
        if (using) {
            bowTicks = mc.field_1724.method_6048();
            return;
        }
        // Using the bow is false on this branch, so drawn holds the last count read before
        // release, or 0 when no draw took place.
        int drawn = bowTicks;
        bowTicks = 0;
        // The bow must have been drawn for at least 20 ticks. For example, a release after 15
        // ticks does nothing, even on this player's turn.
        if (drawn >= 20 && s != null && s.myTurn() && s.phase == FightState.PH_TURN && !FightTactical.active()) {
            // An attack bonus of -1000 or lower blocks the shot completely.
            if (s.atkBonus <= -1000) {
                return;
            }
            Pick p = pick(mc, s, s.ranged);
            // The shot fires only on a pick from the angle or ray stages. When the crosshair is
            // directly on a participant, reach is true and no attack is sent from here.
            if (p != null && !p.reach()) {
                FightNet.attack(p.target().method_5667(), false, p.mount());
            }
        }
    }

    private static boolean passable(FightState.State s) {
        // Only the three reaction kinds that have a subject can be passed. Other reaction kinds
        // return false.
        return s != null && s.started() && s.canReact()
                && (s.reactKind == FightState.RK_PROVOKED || s.reactKind == FightState.RK_PROTECT || s.reactKind == FightState.RK_INTERCEPT);
    }

    /** Отказ от реакции, если она сейчас доступна. */
    static boolean passReaction() {
        if (!passable(FightState.state)) {
            return false;
        }
        // The boolean result tells the caller whether a pass was actually sent.
        FightNet.pass();
        return true;
    }

    /** ПКМ во время реакции — отказ от неё. */
    private static void handleReactionUse(class_310 mc) {
        FightState.State s = FightState.state;
        if (!passable(s) || mc.field_1755 != null) {
            return;
        }
        boolean pressed = false;
        while (mc.field_1690.field_1904.method_1436()) {
            pressed = true;
        }
        if (pressed) {
            FightNet.pass();
        }
    }

    /** ПКМ в режиме наведения — шаг назад. */
    private static void handleAimUse(class_310 mc) {
        if (!SpellAim.active() || mc.field_1755 != null) {
            return;
        }
        boolean pressed = false;
        while (mc.field_1690.field_1904.method_1436()) {
            pressed = true;
        }
        if (pressed) {
            SpellAim.back();
        }
    }

    /** Цифровые клавиши хотбара в свой ход выбирают действие. */
    private static void handleTurnKeys(class_310 mc) {
        FightState.State s = FightState.state;
        if (s == null || !s.myTurn() || mc.field_1755 != null
                || mc.method_1562() == null) {
            return;
        }
        if (FightCamera.freecam(mc)) {
            return;
        }
        // Keys are checked in order 1 to 9 and only the first pressed key acts. Keys checked
        // before it were already drained, while any key after it stays queued for the next tick.
        for (int i = 0; i < 9; i++) {
            boolean pressed = false;
            while (mc.field_1690.field_1852[i].method_1436()) {
                pressed = true;
            }
            if (pressed) {
                turnKey(mc, i + 1);
                return;
            }
        }
    }

    /** Клавиши 1–6 — окна панели, 7/8/9 — рывок, побег и пропуск хода. */
    static void turnKey(class_310 mc, int k) {
        FightState.State s = FightState.state;
        if (s == null || !s.myTurn()) {
            return;
        }
        FightBar.Cell c = null;
        if (k <= 6) {
            c = FightBar.windowKey(k);
        } else {
            // Any k above 8 maps to "skip". If several fixed cells share the id, the last one
            // wins.
            String id = k == 7 ? "dash" : k == 8 ? "escape" : "skip";
            for (FightBar.Cell f : FightAbilities.fixed(s)) {
                if (f.id().equals(id)) {
                    c = f;
                }
            }
        }
        if (c != null) {
            FightBar.activate(c);
        }
    }

    /**
     * Обработка ЛКМ в бою и рядом с ним. Возвращает true, если нажатие
     * поглощено боем.
     */
    public static boolean onAttack(class_310 mc) {
        FightState.State s = FightState.state;
        if (s == null) {
            // Outside a fight, a click can only stop a nearby fight, and only when the player
            // looks at stopWho within 16 blocks.
            FightState.Nearby nb = FightState.nearby;
            if (nb != null && nb.canStop() && !FightCamera.freecam(mc)
                    && aimedAt(mc, nb.stopWho, 16)) {
                FightNet.react(false);
                return true;
            }
            return false;
        }
        if (!s.started() || mc.field_1724 == null) {
            return false;
        }
        if (FightCamera.freecam(mc)) {
            // In free camera, every click is swallowed so it cannot hit anything in the world.
            return true;
        }
        if (s.canReact()) {
            // Реакции с субъектом принимаются только по ЛКМ на этого субъекта.
            boolean prot = s.reactKind == FightState.RK_PROTECT, prov = s.reactKind == FightState.RK_PROVOKED;
            // && binds tighter than ||, so kinds without a subject react on any click. The
            // protect, provoke and intercept kinds need the gaze on reactSubject within 16 blocks.
            if (!prot && !prov && s.reactKind != FightState.RK_INTERCEPT || aimedAt(mc, s.reactSubject, 16)) {
                FightNet.react(false);
                return true;
            }
            // A click that misses the subject shows a hint and is still consumed, so it never
            // falls through to a normal attack.
            FightHud.toast((prot ? "Заслонить — ЛКМ по "
                    : prov ? "Ударить — ЛКМ по " : "Помешать — ЛКМ по ")
                    + FightHud.name(s, s.reactSubject)
                    + " · ПКМ — " + (prot ? "не заслонять"
                    : prov ? "отпустить" : "не мешать"));
            return true;
        }
        if (s.myTurn() && SpellAim.active()) {
            // Наведение заклинания: ЛКМ переключает цель, а не бьёт.
            Pick p = pick(mc, s, SpellAim.pickRange(s));
            if (p != null) {
                // When the pick landed on a mount and the spell allows mounts, the toggled id is
                // the mount key that FightMounts.key derives from the rider's uuid. Otherwise it
                // is the rider's own uuid.
                UUID u = p.target().method_5667(), k = p.mount() && SpellAim.mountsOk()
                        ? FightMounts.key(u) : u;
                if (SpellAim.allowed(k)) {
                    SpellAim.toggle(k);
                }
            }
            // While aiming a spell, every click is consumed, even when nothing was picked.
            return true;
        }
        if (s.myTurn()) {
            if (mc.field_1765 instanceof class_3966 eh
                    && FightThrown.is(eh.method_17782())) {
                // A thrown object under the crosshair lets the click through to the default
                // handling.
                return false;
            }
            Pick p = pick(mc, s);
            if (p == null) {
                return false;
            }
            // Цель вне досягаемости без дальнего оружия или преобладающей магии — не атакуем.
            if (!p.reach() && !s.rangedWeapon()
                    && (!s.magicOn() || !(s.special > s.melee))) {
                return false;
            }
            FightNet.attack(p.target().method_5667(), false, p.mount());
            return true;
        }
        if (s.phase == FightState.PH_RESOLVE) {
            Pick p = pick(mc, s);
            if (p != null) {
                // In the resolve phase, the attack is always sent against the rider, with the
                // mount flag false.
                FightNet.attack(p.target().method_5667(), false, false);
                return true;
            }
        }
        // A click that matched nothing is swallowed only while the camera is following.
        return FightCamera.isFollowing();
    }

    public static boolean holdsPotion(class_310 mc) {
        return mc.field_1724 != null && mc.field_1724.method_6047()
                .method_31574(class_1802.field_8574);
    }

    static boolean hasPotion(class_310 mc) {
        if (mc.field_1724 == null) {
            return false;
        }
        var inv = mc.field_1724.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            // Scans every inventory slot and stops at the first potion it finds.
            if (inv.method_5438(i).method_31574(class_1802.field_8574)) {
                return true;
            }
        }
        return false;
    }

    static boolean drinking(class_310 mc) {
        return mc.field_1724 != null && mc.field_1724.method_6115()
                && mc.field_1724.method_6030().method_31574(class_1802.field_8574);
    }

    static void drink(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1761 == null
                || !holdsPotion(mc) || mc.field_1724.method_6115()) {
            return;
        }
        // Always uses the main hand.
        mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
    }

    /** Цель с дальностью по текущему оружию или магии. */
    public static Pick pick(class_310 mc, FightState.State s) {
        // The range is the larger of ranged, counted only with a ranged weapon and magic off, and
        // special, counted only with magic on. With neither, far is 0 and only a direct crosshair
        // hit can be picked.
        return pick(mc, s, Math.max(s.rangedWeapon() && !s.magicOn()
                ? s.ranged : 0, s.magicOn() ? s.special : 0));
    }

    /**
     * Выбор участника под прицелом: сначала прямое попадание, затем ездовые,
     * затем ближайший по углу взгляда, затем по лучу через хитбоксы.
     */
    public static Pick pick(class_310 mc, FightState.State s,
            double far) {
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return null;
        }
        UUID me = mc.field_1724.method_5667();
        var hr = mc.field_1765;
        if (hr instanceof class_3966 eh) {
            Pick pp = asMember(mc, s, eh.method_17782(), me, true);
            if (pp != null) {
                return pp;
            }
        }
        // A range of zero or less stops after the direct-hit stage.
        if (far <= 0) {
            return null;
        }
        var eye = mc.field_1724.method_5836(1f);
        var end = eye.method_1019(mc.field_1724.method_5828(1f).method_1021(far + 0.5));
        var blk = mc.field_1687.method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, mc.field_1724));
        // Every later stage must land in front of this first block hit.
        double wall = blk.method_17783() == class_239.class_240.field_1333
                ? far + 0.5 : blk.method_17784().method_1022(eye);
        // Ездовой, закрывающий всадника на луче взгляда.
        for (FightState.Entry e : s.entries) {
            // A mount that blocks the view of its own rider wins at once, before any angle test.
            if (e.uuid().equals(me) || e.down() || !e.mounted()) {
                continue;
            }
            class_1657 pe = mc.field_1687.method_18470(e.uuid());
            var b = pe == null ? null : FightMounts.box(e.uuid());
            if (b == null) {
                continue;
            }
            double dv = hitDist(b, eye, end);
            // The mount box must be hit before the wall and before the rider's grown box.
            // Otherwise the rider is chosen by the later stages.
            if (dv < wall && dv < hitDist(pe.method_5829().method_1014(0.15), eye, end)) {
                return new Pick(pe, true, mc.field_1724.method_5739(pe), false);
            }
        }
        Pick best = null;
        // bestD starts at the wall distance, so the ray stage ignores boxes that lie behind the
        // first block.
        double bestD = wall;
        var look = mc.field_1724.method_5828(1f);
        // bestAng starts at the 0.13 rad threshold, so only targets inside it count, and each new
        // match must have a smaller corrected angle than the last.
        double bestAng = 0.13;
        for (FightState.Entry e : s.entries) {
            if (e.uuid().equals(me) || e.down()) {
                continue;
            }
            class_1657 pe = mc.field_1687.method_18470(e.uuid());
            if (pe == null) {
                continue;
            }
            // Целимся в грудь, а не в ноги.
            var to = pe.method_19538().method_1031(0, pe.method_17682() * 0.6, 0).method_1020(eye);
            double d = to.method_1033();
            if (d > far + 0.5 || d < 0.01) {
                continue;
            }
            double ang = Math.acos(Math.min(1, look.method_1026(to.method_1021(1 / d)))) - Math.min(0.08, 0.6 / d);
            if (!(ang >= bestAng) && mc.field_1724.method_6057(pe)) {
                bestAng = ang;
                best = new Pick(pe, false, mc.field_1724.method_5739(pe), false);
            }
        }
        if (best != null) {
            return best;
        }
        // Ray fallback: the nearest box hit along the gaze wins. A mount box replaces its rider
        // only when it is strictly closer.
        for (FightState.Entry e : s.entries) {
            if (e.uuid().equals(me) || e.down()) {
                continue;
            }
            class_1657 pe = mc.field_1687.method_18470(e.uuid());
            if (pe == null) {
                continue;
            }
            double d = hitDist(pe.method_5829().method_1014(0.15), eye, end);
            if (d < bestD) {
                bestD = d;
                best = new Pick(pe, false, mc.field_1724.method_5739(pe), false);
            }
            var b = e.mounted() ? FightMounts.box(e.uuid()) : null;
            if (b != null) {
                double dv = hitDist(b, eye, end);
                if (dv < bestD) {
                    bestD = dv;
                    best = new Pick(pe, true, mc.field_1724.method_5739(pe), false);
                }
            }
        }
        return best;
    }

    /** Участник, в которого или в чьего ездового попал прицел. */
    private static Pick asMember(class_310 mc, FightState.State s,
            class_1297 hit, UUID me, boolean reach) {
        // The first entry that matches wins. The player and any downed participant are never
        // returned.
        for (FightState.Entry e : s.entries) {
            if (e.uuid().equals(me) || e.down()) {
                continue;
            }
            class_1657 pe = mc.field_1687.method_18470(e.uuid());
            if (pe == null) {
                continue;
            }
            if (hit == pe) {
                return new Pick(pe, false, mc.field_1724.method_5739(pe), reach);
            }
            // A mount counts as hit when it is the rider's vehicle or when FightMounts.owner maps
            // the hit entity back to this rider.
            if (e.mounted() && (hit == pe.method_5854() || e.uuid().equals(FightMounts.owner(hit)))) {
                return new Pick(pe, true, mc.field_1724.method_5739(pe), reach);
            }
        }
        return null;
    }

    /** Расстояние от глаза до пересечения луча с коробкой; MAX_VALUE — мимо. */
    private static double hitDist(class_238 box, class_243 eye,
                                  class_243 end) {
        // When the eye is inside the box, the distance is 0, so a target the player stands within
        // always beats the wall.
        if (box.method_1006(eye)) {
            return 0;
        }
        Optional<class_243> h = box.method_992(eye, end);
        return h.isPresent() ? eye.method_1022(h.get()) : Double.MAX_VALUE;
    }
}
