/*
 * Turns fight outcomes into short labels floating above players and flashes a red border when the
 * local player is hurt. init registers onOutcome with FightFx; each outcome adds one or more Pop
 * entries to a shared list, and damage to the local player sets edgeAt. render expires entries
 * older than LIFE, projects each live one above its player into UI space and stacks several labels
 * per player in rows. renderEdge draws the fading border from edgeAt, and reset clears the list
 * and both timestamps.
 */
package ignis.fight;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Всплывающие над игроками надписи исходов удара («−1» с сердцем, «Уклонился», «Блок» и т.п.)
 * и красная кайма по краям экрана, когда урон получает свой игрок.
 */
final class FightFloats {
    private FightFloats() {}

    /**
     * One label: target player, text, ARGB color, whether a heart follows it, and its start time
     * in ms, which may lie in the future.
     */
    private record Pop(UUID who, String text, int color, boolean heart, long at) {}

    private static final List<Pop> POPS = new ArrayList<>();
    private static final class_2960 HEART = class_2960.method_60656("hud/heart/full");
    private static final class_2960 EMPTY = class_2960.method_60656("hud/heart/container");
    private static final int STEEL = 0xFFB8D0EA;
    private static final int WARD = 0xFFC9B2F0;
    /**
     * Label lifetime in ms, also used as the window for ignoring repeat border flashes.
     */
    private static final long LIFE = 1_500;

    /**
     * edgeAt is the start of the current border flash, 0 for none; seenHurt is the last server
     * hurt time already handled.
     */
    private static long edgeAt, seenHurt;

    static void init() {
        FightFx.onOutcome.add(FightFloats::onOutcome);
    }

    static void reset() {
        POPS.clear();
        edgeAt = seenHurt = 0;
    }

    private static void onOutcome(FightFx.Outcome o) {
        long at = o.at();
        FightFx.Action act = FightFx.lastAction(o.actor());
        FightFx.Plan plan = act == null ? null : act.plan(o.target());
        // надпись появляется в момент попадания, если оно вскоре
        if (plan != null && plan.impact() > at && plan.impact() - at < 3_000) at = plan.impact();
        UUID target = o.target();
        UUID guard = o.guard();
        switch (o.result()) {
            case FightFx.X_HIT -> hurt(target, at);
            case FightFx.X_DODGE -> add(target, "Уклонился", STEEL, false, at);
            case FightFx.X_SHIELD -> add(target, "Блок", STEEL, false, at);
            case FightFx.X_BARRIER -> add(target, "Барьер", WARD, false, at);
            case FightFx.X_WARD -> add(target, "Щит", WARD, false, at);
            case FightFx.X_PROTECT_OK -> add(target, "Заслон", STEEL, false, at);
            // The target shows the cover label while the guard takes the damage mark.
            case FightFx.X_PROTECT_HURT -> { add(target, "Заслон", STEEL, false, at); if (guard != null) hurt(guard, at); }
            case FightFx.X_BOUND -> add(target, "под контролем", 0xFFB59AE0, false, at);
            case FightFx.X_BOTH_HURT -> { hurt(target, at); if (guard != null) hurt(guard, at); }
            case FightFx.X_PRONE -> add(target, "сбит с ног", 0xFFF0B45E, false, at);
            case FightFx.X_STUN -> add(target, "оглушён", 0xFFB59AE0, false, at);
            case FightFx.X_LEG -> add(target, "ранен в ногу", 0xFFE0503F, false, at);
            // The downed label starts 350 ms after the damage mark.
            case FightFx.X_DOWN -> { hurt(target, at); add(target, "повержен", 0xFFE0503F, false, at + 350); }
            default -> { }
        }
    }

    private static void hurt(UUID u, long at) {
        add(u, "\u22121", 0xFFE0503F, true, at);
        class_310 mc = class_310.method_1551();
        // Only damage to the local player starts the border flash.
        if (mc.field_1724 != null && mc.field_1724.method_5667().equals(u)) edgeAt = at;
    }

    private static void add(UUID u, String text, int color, boolean heart, long at) {
        if (u == null) return;
        POPS.add(new Pop(u, text, color, heart, at));
        // At most 64 labels are kept; the oldest insertion is dropped first.
        if (POPS.size() > 64) POPS.remove(0);
    }

    static void render(class_332 ctx, class_310 mc, class_327 tr, float td, long now) {
        // урон своему игроку от сервера тоже зажигает кайму, если она не горела недавно
        if (mc.field_1724 != null) {
            Long h = FightState.hurtAt.get(mc.field_1724.method_5667());
            if (h != null && h != seenHurt) {
                seenHurt = h;
                // A server hurt time within LIFE of the current flash does not restart it; e.g.
                // edgeAt 5000 and h 5800 leave the flash alone.
                if (Math.abs(h - edgeAt) > LIFE) edgeAt = h;
            }
        }
        // Expiry runs before the empty check, so the list also shrinks when nothing is drawn.
        POPS.removeIf(p -> now - p.at() > LIFE);
        if (POPS.isEmpty() || mc.field_1687 == null) return;

        // Own labels are hidden in first person, unless the tactical view or a camera override is
        // active.
        boolean fp = mc.field_1690.method_31044().method_31034() && !FightTactical.active()
            && !FightCamera.isOverriding();
        Map<UUID, Integer> row = new HashMap<>();
        for (Pop pop : POPS) {
            long st = now - pop.at();
            // Labels whose start is still ahead are skipped but kept until their time comes.
            if (st < 0 || fp && mc.field_1724 != null && pop.who().equals(mc.field_1724.method_5667())) continue;
            class_1657 pe = mc.field_1687.method_18470(pop.who());
            if (pe == null) continue;
            class_243 base = pe.method_30950(td);
            // The anchor rises from 2.3 to 2.9 blocks above the player, easing out over LIFE; a
            // null projection skips the label.
            float[] q = FightProject.toUi(base.method_1031(0, 2.3 + 0.6 * FightDraw.easeOut((float) st / LIFE), 0));
            if (q == null) continue;
            // несколько надписей над одной целью раскладываем по строкам
            int k = row.merge(pop.who(), 1, Integer::sum) - 1;
            double cd = FightProject.camera().method_1022(base);
            // Scale by camera distance, then +0.5 for heart labels, capped at 2, and +0.5 in the
            // first 120 ms if still below 2; e.g. at distance 20 a plain label at 50 ms draws at
            // 1.5.
            float s = cd < 6 ? 2f : cd < 12 ? 1.5f : 1f;
            if (pop.heart()) s = Math.min(2f, s + 0.5f);
            if (st < 120 && s < 2f) s += 0.5f;
            // A heart adds 11 scaled units, a 2 unit gap plus the 9 unit sprite.
            float w = (tr.method_1727(pop.text()) - 1) * s, hw = pop.heart() ? 11 * s : 0;
            float total = w + hw;
            int x = Math.round(q[0] - total / 2);
            // Labels never rise above FightQueue.bottom + 8 and stack 10 scaled units per row.
            int y = Math.max(Math.round(q[1]), FightQueue.bottom + 8) + Math.round(k * 10 * s);
            // Full opacity for 1100 ms, then a linear fade to zero at 1500.
            FightDraw.alpha = st < 1_100 ? 1 : Math.max(0, 1 - (st - 1_100) / 400f);
            FightDraw.outlined(ctx, tr, pop.text(), x, y, pop.color(), s);
            if (pop.heart()) heart(ctx, x + w + 2 * s, y - 0.5f * s, s);
            FightDraw.alpha = 1;
        }
    }

    /** Сердце с тенью из спрайтов HUD, масштабом s и прозрачностью FightDraw.alpha. */
    private static void heart(class_332 ctx, float x, float y, float s) {
        if (FightDraw.alpha <= 0.01f) return;
        ctx.method_51452();                        // блит не должен красть недобранный батч цифр
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0);
        ctx.method_51448().method_22905(s, s, 1);
        RenderSystem.enableBlend();
        // The empty container sprite, offset by one unit and tinted dark at 60 % alpha, serves as
        // the shadow.
        ctx.method_51422(0.04f, 0.024f, 0.016f, 0.6f * FightDraw.alpha);
        ctx.method_52706(EMPTY, 1, 1, 9, 9);
        ctx.method_51422(1, 1, 1, FightDraw.alpha);
        ctx.method_52706(HEART, 0, 0, 9, 9);
        ctx.method_51422(1, 1, 1, 1);
        RenderSystem.disableBlend();
        ctx.method_51448().method_22909();
    }

    /** Гаснущая за 500 мс красная кайма по краям экрана при уроне своему игроку. */
    static void renderEdge(class_332 ctx, int sw, int sh, long now) {
        long ht = now - edgeAt;
        // No flash when edgeAt is 0 or lies in the future.
        if (edgeAt == 0 || ht < 0 || ht >= 500) return;
        // The flash starts at 0.35 alpha and falls linearly to zero over 500 ms.
        float a = 0.35f * (1 - ht / 500f);
        final int n = 48, step = 2;
        // Up to 48 two-unit rings stepping inward, fading quadratically; with a = 0.35, ring 0
        // gets alpha 89 and ring 24 gets 22.
        for (int i = 0; i < n; i++) {
            float fade = 1 - (float) i / n;
            int alpha = Math.round(255f * a * fade * fade);
            // Later rings are fainter still, so the loop stops once alpha rounds to zero.
            if (alpha <= 0) break;
            int col = (alpha << 24) | 0xC81E14;
            int off = i * step;
            if (sw - 2 * off <= 0 || sh - 2 * off <= 2 * step) break;   // на крошечном окне верх перешьёт низ
            ctx.method_25294(off, off, sw - off, off + step, col);
            ctx.method_25294(off, sh - off - step, sw - off, sh - off, col);
            // The side strips run between the top and bottom strips, so corners are not painted
            // twice.
            ctx.method_25294(off, off + step, off + step, sh - off - step, col);
            ctx.method_25294(sw - off - step, off + step, sw - off, sh - off - step, col);
        }
    }

}
