/*
 * Draws the fight's turn-order row. Each participant gets a card with portrait, name, hearts, a
 * status frame or timer ring, badges and state chips, and the row scrolls sideways when there are
 * more cards than fit. render runs once per frame: it clears the previous frame's hit boxes and
 * hover/aim results, sizes the name column with colW, works out how many cards fit, advances the
 * scroll spring, draws the cards and registers click handlers through FightHud.hit. Static fields
 * carry state between frames (scroll spring, last active participant, frame time, wheel zone,
 * maxOff), and wheel() reads them, so wheel, cardOf and aimCard always reflect the latest render.
 */
package ignis.fight;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

final class FightQueue {
    private FightQueue() {}

    /**
     * Each non-empty render overwrites this with Y0 + CH, and the initial 65 equals that sum (21 +
     * 44).
     */
    static int bottom = 65;
    /**
     * Per-frame hit boxes {x, y, width, height including chips}, rebuilt by render and filled only
     * for cards more than half visible.
     */
    private static final Map<UUID, int[]> cards = new HashMap<>();
    private static final FightDraw.Spring scroll = new FightDraw.Spring();
    /**
     * Active participant seen in the previous frame; when it changes, render retargets the scroll
     * to the new active card.
     */
    private static UUID lastActive;
    /**
     * Zero until the first render; render treats that case as a 16 ms frame.
     */
    private static long lastFrame;
    /**
     * Only set while the row overflows; when everything fits these may be stale, but wheel()
     * rejects the event because maxOff is then 0.
     */
    private static int wheelX, wheelY, wheelW, wheelH;
    /**
     * Number of cards that do not fit, which is also the largest scroll offset in whole card
     * steps; for example 5 entries with 3 fitting give 2.
     */
    private static int maxOff;

    /** Колесо мыши над рядом карт листает очередь; {@code true} — событие съедено. */
    static boolean wheel(double mx, double my, double v) {
        // Nothing is consumed when the row fits, the delta is zero or the pointer is outside the
        // zone; a positive delta moves the target one card toward the start.
        if (maxOff <= 0 || v == 0 || mx < wheelX || mx >= wheelX + wheelW
                || my < wheelY || my >= wheelY + wheelH) return false;
        scroll.target = class_3532.method_15363(scroll.target + (v > 0 ? -1 : 1), 0f, maxOff);
        return true;
    }

    static final int HEAD_ROOM = 14;
    static final int CH = 44;
    static final int GAP = 5;
    static final int COL_MIN = 41, COL_MAX = 84;
    /**
     * Card top (21): HEAD_ROOM leaves space for the portrait that rises above the card, plus 7 px.
     */
    static final int Y0 = HEAD_ROOM + 7;

    /** Ширина колонки имени — по самому широкому имени и полосе сердец среди
     *  всех карт, в пределах COL_MIN..COL_MAX. */
    static int colW(class_327 f, List<FightState.Entry> list) {
        // Names are wrapped at COL_MAX before measuring, so each wrapped line counts (plus 1 px)
        // rather than the full name; the hearts strip at size 8 is measured as well.
        int m = 0;
        for (FightState.Entry e : list) {
            for (String l : FightDraw.nameLines(f, e.name(), COL_MAX))
                m = Math.max(m, f.method_1727(l) + 1);
            m = Math.max(m, FightDraw.heartsW(f, e.hearts(), e.max(), 8));
        }
        return class_3532.method_15340(m, COL_MIN, COL_MAX);
    }

    /** Хитбокс карты; null — не отрисована. */
    static int[] cardOf(UUID u) {
        // A null id returns null without a map lookup.
        return u == null ? null : cards.get(u);
    }
    /** Карта под прицелом атаки в этом кадре; null — нет. */
    static UUID aimCard;
    /**
     * Chip height under the player's own card, used to push its tooltip below the chips.
     */
    private static int tipChips;
    /**
     * Set by potionChips while a potion chip is hovered and drawn at the end of render; the last
     * hovered chip wins, and render clears it each frame.
     */
    private static String potTip;
    private static int potTipX, potTipY;

    /** Цвет статусной рамки карты; 0 — без рамки. */
    private static int statusColor(FightState.Entry e) {
        if (e.down()) return 0;
        if (SpellAim.index(e.uuid()) > 0) return 0xFFB59AE0;
        if (e.threatened() || e.provoked()) return 0xFFC8463A;
        if (e.active()) return 0xFFE39224;
        if (e.magic()) return 0xFFB59AE0;
        return 0;
    }
    /**
     * Order: downed, then the player's own card, then the active card, then pending, otherwise the
     * default colour.
     */
    private static int nameColor(FightState.Entry e, UUID me) {
        if (e.down()) return 0xFF8D7E72;
        if (e.uuid().equals(me)) return 0xFFF4EBDD;
        if (e.active()) return 0xFFF0B45E;
        return e.pending() || e.down() ? 0xFF8D7E72 : 0xFFCDBFAE;
    }

    /** Рисует ряд карт очереди и возвращает нижнюю границу блока.
     *  {@code live=false} — без наведения, кликов и прицела. */
    static int render(class_332 g, class_310 mc, class_327 f, FightState.State s,
                      int sw, long now) {
        // Interactive form: hovering, clicks and attack aiming are on.
        return render(g, mc, f, s, sw, now, true);
    }
    static int render(class_332 g, class_310 mc, class_327 f, FightState.State s,
                      int sw, long now, boolean live) {
        // All per-frame outputs are reset first so cardOf, aimCard and the hover state never carry
        // over from an earlier frame, even when the list is empty.
        cards.clear();
        FightOutline.portraitHover = null;
        aimCard = null;
        potTip = null;
        List<FightState.Entry> list = s.entries;
        int n = list.size();
        // An empty queue returns before the scroll state, lastFrame or bottom are touched.
        if (n == 0) return Y0;
        // Frame time in seconds is capped at 0.05 so a long pause does not make the spring jump;
        // for example, a 30 ms gap gives 0.03.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // The local player must exist here; its id marks the player's own card.
        UUID me = mc.field_1724.method_5667();

        int col = colW(f, list);
        // Card width is a 2 px margin, a 48 px portrait area, the name column and 6 px; with col
        // 60 that gives cw 116 and step 121.
        int cw = 2 + 48 + col + 6;
        int step = cw + GAP;
        int room = Math.min(780, sw - 110);
        // GAP is added to room because the last card has no trailing gap. With sw 500: room 390,
        // (390 + 5) / 121 = 3 cards, and the result is at least 1.
        int fit = Math.max(1, (room + GAP) / step);
        int k = Math.min(n, fit);
        maxOff = n - k;
        // при смене хода прокрутка переводится так, чтобы ходящий был виден
        int ai = 0;
        // Takes the last active entry; with none active, ai stays 0.
        for (int i = 0; i < n; i++) if (list.get(i).active()) ai = i;
        // Aims one card before the active one so its predecessor stays in view, bounded by 0 and
        // maxOff.
        int auto = class_3532.method_15340(ai - 1, 0, maxOff);
        FightState.Entry act = s.active();
        UUID au = act == null ? null : act.uuid();
        // On the first frame both target and current snap to the active card; later, a change of
        // active participant only moves the target, so the row animates there. A change to no
        // active participant does not retarget.
        if (!scroll.init || (au != null && !au.equals(lastActive))) {
            scroll.target = auto;
            if (!scroll.init) scroll.cur = auto;
            scroll.init = true;
        }
        lastActive = au;
        // Re-bounded every frame because maxOff shrinks when participants leave or the screen
        // narrows.
        scroll.target = class_3532.method_15363(scroll.target, 0f, maxOff);
        scroll.step(dt);
        // With nothing to scroll the offset is forced to 0, whatever the spring holds.
        float cur = maxOff > 0 ? scroll.cur : 0f;

        int total = k * cw + (k - 1) * GAP;
        // x0 centres the visible window of k cards on screen.
        int x0 = (sw - total) / 2;
        // -1 means no turn timer to show.
        float frac = timeFrac(s);
        float pix = FightUi.pixels(mc);
        String hoverTip = null;
        int tipX = 0;

        // One extra card is taken on each side so partly visible cards slide in during scrolling;
        // for example cur 1.4 and k 3 give from 0 and to min(n-1, 5).
        int from = Math.max(0, (int) Math.floor(cur) - 1);
        int to = Math.min(n - 1, (int) Math.ceil(cur) + k);

        // наведение на портрет определяется до отрисовки карт
        if (live) for (int i = from; i <= to; i++) {
            // Other participants' downed cards cannot be hovered.
            if (list.get(i).down() && !list.get(i).uuid().equals(me)) continue;
            int x = cardX(x0, i, cur, step, pix);
            // доля карты, видимая внутри окна ряда
            float vis = (float) Math.max(0, Math.min(x + cw, x0 + total)
                                            - Math.max(x, x0)) / cw;
            // The hover box starts at y 7 (Y0 - HEAD_ROOM) and is 58 tall (CH + HEAD_ROOM), so it
            // includes the raised portrait.
            if (vis > 0.5f && FightHud.hover(x, 7, cw, 58))
                FightOutline.portraitHover = list.get(i).uuid();
        }

        // шанс атаки по наведённому оппоненту в свой ход
        FightHud.Chance aim = null;
        UUID ph = FightOutline.portraitHover;
        // The attack chance is computed only on the player's own turn in the turn phase, while not
        // aiming a spell or picking an advantage, and with a loaded world.
        if (live && ph != null && !ph.equals(me) && s.myTurn() && s.phase == FightState.PH_TURN
                && !SpellAim.active() && !FightAdvantagePanel.picking
                && mc.field_1687 != null) {
            FightState.Entry he = s.find(ph);
            class_1657 pe = mc.field_1687.method_18470(ph);
            // The entry must exist and be standing, and the player entity must be present
            // client-side.
            if (he != null && !he.down() && pe != null) {
                aim = FightHud.chanceFor(mc, s, pe);
                aimCard = ph;
            }
        }

        for (int i = from; i <= to; i++) {
            FightState.Entry e = list.get(i);
            int x = cardX(x0, i, cur, step, pix);
            float vis = (float) Math.max(0, Math.min(x + cw, x0 + total)
                                            - Math.max(x, x0)) / cw;
            // Cards lying wholly outside the window are skipped.
            if (vis <= 0) continue;
            // FightDraw.alpha is shared drawing state. It fades partly clipped cards and must be reset
            // to 1 after each card.
            FightDraw.alpha = vis < 1 ? FightDraw.smoothstep(vis) : 1f;
            card(g, mc, f, s, e, x, Y0, cw, col, frac, me, now);
            // атака по этой цели невозможна — карта затемняется
            if (aim != null && !aim.ok() && e.uuid().equals(aimCard))
                FightDraw.fill(g, x, Y0, cw, CH, 0x8C0A0705);
            // Chips respond to hover only on mostly visible cards of a live row.
            int chips = chips(g, f, s, e, x, Y0 + CH, cw, live && vis > 0.5f);
            FightDraw.alpha = 1f;
            if (vis > 0.5f) {
                // Cards at half visibility or less get no hit box, so cardOf returns null for
                // them.
                cards.put(e.uuid(), new int[]{x, Y0, cw, CH + chips});
                if (aim != null && !aim.ok() && !aim.why().isEmpty() && e.uuid().equals(aimCard))
                    whyPlate(g, f, aim.why(), x, Y0 + CH + chips, cw);
                if (live) {
                    hit(mc, s, e, x, 7, cw, 58, me);
                    // The customise-portrait tooltip appears only over the player's own card, and
                    // not while aiming or already editing.
                    if (FightHud.hover(x, 7, cw, 58) && e.uuid().equals(me)
                            && !SpellAim.active() && !FightPortrait.editing) {
                        hoverTip = "Настроить портрет";
                        tipX = x + cw / 2; tipChips = chips;
                    }
                }
            }
        }

        int cy = Y0 + CH / 2;
        if (maxOff > 0) {
            // стрелки прокрутки гаснут в крайних позициях
            float aL = Math.min(1f, cur), aR = Math.min(1f, maxOff - cur);
            if (aL > 0.01f) {
                FightDraw.alpha = FightDraw.smoothstep(aL);
                // The 14x22 arrow sits 8 px outside the window, vertically centred on the card.
                int ax = x0 - 8 - 14, ay = cy - 11;
                FightDraw.arrow(g, ax, ay, -1, 14, FightHud.hover(ax, ay, 14, 22));
                FightHud.hit("q_left", ax, ay, 14, 22,
                    () -> scroll.target = Math.max(0, scroll.target - 1));
            }
            if (aR > 0.01f) {
                FightDraw.alpha = FightDraw.smoothstep(aR);
                int ax = x0 + total + 8, ay = cy - 11;
                FightDraw.arrow(g, ax, ay, 1, 14, FightHud.hover(ax, ay, 14, 22));
                FightHud.hit("q_right", ax, ay, 14, 22,
                    () -> scroll.target = Math.min(maxOff, scroll.target + 1));
            }
            FightDraw.alpha = 1f;
            // зона колеса — ряд вместе со стрелками
            wheelX = x0 - 22; wheelY = 7; wheelW = total + 44; wheelH = 58;
        }

        // счётчик участников над правым краем ряда; при побеге по дистанции —
        // плашка рядом
        String num = String.valueOf(n);
        int bw = f.method_1727(num) + 7;
        // The counter badge is right-aligned to the window's right edge, 2 px beyond it.
        int bx = x0 + total - bw + 2, by = HEAD_ROOM;
        FightDraw.inset(g, bx, by, bw, 12);
        FightDraw.text(g, f, num, bx + 4, by + 2, 0xFFF4EBDD);
        if (s.distanceMode()) {
            String dm = "побег по дистанции";
            // The label is drawn at half scale, so its measured width is halved; dx keeps it 4 px
            // inside the right screen edge.
            int dw = (int) Math.ceil(f.method_1727(dm) * 0.5f) + 6;
            int dx = Math.min(bx + bw + 3, sw - dw - 4);
            FightDraw.inset(g, dx, by, dw, 12);
            FightDraw.textK(g, f, dm, dx + 3, by + 4, 0xFFF0B45E, 0.5f, false);
        }

        // The returned bottom covers only the cards, not chips or tooltips drawn below them.
        bottom = Y0 + CH;
        if (hoverTip != null) { // подсказка под своей картой, ниже её чипов
            int nw = f.method_1727(hoverTip) + 12;
            // Centred under the player's card but kept at least 4 px from the left edge.
            int hx = Math.max(4, tipX - nw / 2);
            FightDraw.panel(g, hx, bottom + 4 + tipChips, nw, 16);
            FightDraw.text(g, f, hoverTip, hx + 6, bottom + 8 + tipChips, 0xFFF4EBDD);
        }
        if (potTip != null) {
            int nw = f.method_1727(potTip) + 12;
            // Kept between 4 px and screen width minus 4 px; on screens narrower than the tip it
            // sticks to the left.
            int hx = class_3532.method_15340(potTipX - nw / 2, 4, Math.max(4, sw - nw - 4));
            FightDraw.panel(g, hx, potTipY + 3, nw, 16);
            FightDraw.text(g, f, potTip, hx + 6, potTipY + 7, 0xFFF4EBDD);
        }
        return bottom;
    }

    /** Левый край карты по индексу при дробной прокрутке, выровненный по
     *  физическому пикселю. */
    private static int cardX(int x0, int i, float cur, int step, float pix) {
        // The position is snapped to physical pixels: scale by pix, round, scale back, round to
        // GUI units. Example: x0 100, i 2, cur 0.5, step 121 gives 281.5; pix 2 gives 563, then
        // 281.5, then 282.
        return Math.round(Math.round((x0 + (i - cur) * step) * pix) / pix);
    }

    private static final int CHIP_H = 9;

    /** Чипы состояний под картой; возвращает занятую высоту. */
    private static int chips(class_332 g, class_327 f, FightState.State s, FightState.Entry e,
                             int x, int y, int cw, boolean live) {
        int n = 0;
        // Each chip stacks 9 px lower under a 3 px top margin; downed participants show no potion
        // chips.
        if (e.down()) n += chip(g, f, "повержен", 0xFFB0574A, x, y + 3 + n, cw);
        if (e.prone()) n += chip(g, f, "сбит с ног", 0xFFF0B45E, x, y + 3 + n, cw);
        if (e.stunned()) n += chip(g, f, "оглушён", 0xFFB59AE0, x, y + 3 + n, cw);
        if (e.legHurt()) n += chip(g, f, "ранен в ногу", 0xFFE0503F, x, y + 3 + n, cw);
        if (!e.down()) n += potionChips(g, f, s, e, x, y + 3 + n, cw, live);
        // The 3 px margin counts only when a chip exists; prone plus stunned returns 9 + 9 + 3 =
        // 21.
        return n == 0 ? 0 : n + 3;
    }
    private static int chip(class_332 g, class_327 f, String t, int c, int x, int y, int cw) {
        int w = f.method_1727(t) + 4, cx = x + (cw - w) / 2;
        FightDraw.fill(g, cx, y, w, CHIP_H, 0xBF0C0806);
        FightDraw.textK(g, f, t, cx + 2, y + 1, c, 1f, false);
        return CHIP_H;
    }
    /** Эффекты зелий на цели — по чипу на метку; полный расклад в подсказке. */
    private static int potionChips(class_332 g, class_327 f, FightState.State s,
                                   FightState.Entry e, int x, int y, int cw, boolean live) {
        // значения суммируются по метке и каналу: атака, защита, побег
        Map<String, int[]> fx = new LinkedHashMap<>();
        for (FightState.Adv a : s.advs)
            if (a.target().equals(e.uuid()) && a.potion()) {
                // Mask bits 0, 1 and 2 feed the attack, defence and escape sums; a value with mask
                // 3 is added to both attack and defence.
                int[] v = fx.computeIfAbsent(a.label(), k -> new int[3]);
                for (int i = 0; i < 3; i++)
                    if ((a.mask() & (1 << i)) != 0)
                        v[i] += a.value();
            }
        int h = 0;
        for (Map.Entry<String, int[]> me : fx.entrySet()) {
            int[] v = me.getValue();
            // Attack and defence both zero show the escape value with a word; equal values show
            // one number; otherwise "attack/defence". {2, -1, 0} shows "+2/−1". When attack equals
            // defence, escape appears only in the tooltip.
            String num = v[0] == 0 && v[1] == 0 ? sgn(v[2]) + " побег"
                : v[0] == v[1] ? sgn(v[0]) : sgn(v[0]) + "/" + sgn(v[1]);
            // имя эффекта режем многоточием под ширину карты
            int room = cw - 6 - f.method_1727(" " + num);
            // A label too wide for the card is cut to fit with a trailing ellipsis.
            String label = f.method_1727(me.getKey()) <= room ? me.getKey()
                : f.method_27523(me.getKey(), room - f.method_1727("…")) + "…";
            String t = label + " " + num;
            // Width and left edge are recomputed exactly as chip() does so the hover test matches
            // the drawn chip.
            int w = f.method_1727(t) + 4, cx = x + (cw - w) / 2;
            chip(g, f, t, 0xFFC9776A, x, y + h, cw);
            if (live && FightHud.hover(cx, y + h, w, CHIP_H)) {
                potTip = me.getKey() + ": атака " + sgn(v[0])
                    + " · защита " + sgn(v[1]) + " · побег " + sgn(v[2]);
                potTipX = x + cw / 2; potTipY = y + h + CHIP_H;
            }
            h += CHIP_H;
        }
        return h;
    }
    private static String sgn(int v) {
        // Negative values use a minus sign character rather than a hyphen; zero prints as "0".
        return v > 0 ? "+" + v : v < 0 ? "−" + -v : "0";
    }

    /** Причина, по которой атака по цели невозможна, — плашкой под картой. */
    private static void whyPlate(class_332 g, class_327 f, String why, int x, int y, int cw) {
        int w = f.method_1727(why) + 8, tx = x + (cw - w) / 2;
        FightDraw.panel(g, tx, y + 3, w, 12);
        FightDraw.text(g, f, why, tx + 4, y + 5, 0xFFC9776A);
    }

    private static float timeFrac(FightState.State s) {
        // -1 when the turn is untimed or the phase is neither turn nor frozen; otherwise the
        // remaining share, e.g. 6000 ms left of 30 s gives 0.2.
        if (s.secTotal <= 0 || (s.phase != FightState.PH_TURN && s.phase != FightState.PH_FROZEN)) return -1;
        return class_3532.method_15363(s.leftMs() / (s.secTotal * 1000f), 0f, 1f);
    }

    private static void card(class_332 g, class_310 mc, class_327 f, FightState.State s,
            FightState.Entry e, int x, int y, int cw, int col, float frac, UUID me, long now) {
        FightDraw.panel(g, x, y, cw, CH);
        FightDraw.inset(g, x + 4, y + 4, 40, 36);
        String[] ls = FightDraw.nameLines(f, e.name(), col);
        int nl = ls.length;
        int tx = x + 50, right = x + cw - 5;
        // имя, разделитель и сердца центрируются по высоте поля портрета
        int inner = 36;
        // Lines are 10 px apart; block adds the rule gap, spacing and a 9 px heart row. One line
        // gives textH 8, block 26, so top is y + 4 + 5.
        int textH = nl * 10 - 2;
        boolean two = nl > 1;
        int block = textH + 3 + 4 + 2 + 9;
        int top = y + 4 + (inner - block) / 2;
        int nc = nameColor(e, me);
        for (int i = 0; i < nl; i++)
            FightDraw.outlined(g, f, ls[i], tx, top + (two ? 2 : 0) + i * 10, nc);
        FightDraw.rule(g, tx - 1, right - 2, top + textH + 3);
        Long hurt = FightState.hurtAt.get(e.uuid());
        // Milliseconds since the last hit; with no record it is Long.MAX_VALUE, so the flash below
        // stays zero.
        long lost = hurt == null ? Long.MAX_VALUE : now - hurt;
        FightDraw.hearts(g, f, e.hearts(), e.max(), tx,
            top + textH + 3 + 4 + 2 - (two ? 1 : 0), 8, lost);
        // In the frozen phase a neutral timer ring replaces every status frame.
        if (s.phase == FightState.PH_FROZEN && frac >= 0)
            ring(g, x, y, cw, CH, 0xFFE0D2C2, frac);
        else {
            int c = statusColor(e);
            // у ходящего без угрозы и прицела статус показывает кольцо таймера
            if (c != 0 && e.active() && frac >= 0 && !e.threatened()
                    && !e.provoked() && SpellAim.index(e.uuid()) == 0)
                ring(g, x, y, cw, CH, frac < 0.2f ? 0xFFC9776A : c, frac);
            else if (c != 0) FightDraw.status(g, x, y, cw, CH, c);
        }

        // портрет выступает над картой на HEAD_ROOM; приглушён у ожидающих,
        // убегающих и поверженных, после урона ненадолго краснеет
        int h = 52;
        float focusPx = 33.033333f - h / 3f / 2f;
        // Pending, escaping and downed participants are drawn at 0.45 brightness.
        float dim = !e.pending() && !e.escaping() && !e.down() ? 1f : 0.45f;
        // Flash fades linearly over 600 ms; at 300 ms it is 0.5, so the second and third channels
        // get 0.7 of dim and the first keeps full dim.
        float flash = lost < 600 ? 1f - lost / 600f : 0f;
        FightHeads.draw(g, mc, e.uuid(), x + 4, y - HEAD_ROOM + 2,
            40, h, focusPx * 0.9375f / 16f, 1.5f,
            dim, dim * (1f - 0.6f * flash), dim * (1f - 0.6f * flash),
            FightDraw.alpha);
        if (FightOutline.hovered(e.uuid())) {
            int hc = FightOutline.hoverColor(e.uuid());
            FightDraw.outline(g, x - 2, y - 2, cw + 4, CH + 4, hc);
            // Second outline, one pixel further out, in the same colour at half alpha.
            FightDraw.outline(g, x - 3, y - 3, cw + 6, CH + 6, (hc & 0x00FFFFFF) | 0x80000000);
        }

        int ti = SpellAim.index(e.uuid());
        if (ti > 0) targetMarks(g, f, x, y, cw, CH, ti);

        if (e.shielded()) shieldBadge(g, f, x + 4, y + CH - 15,
            FightState.shieldOf(e.uuid()));
        advBadge(g, f, s, e, x + cw - 5, y + CH - 14);
        if (e.controlled()) controlBadge(g, f, x + 4, y + 4);
        if (e.active()) FightDraw.pointer(g, x + cw / 2, y - 6);
    }

    /** Сумма не-зельевых преимуществ цели — правый нижний бейдж. */
    private static void advBadge(class_332 g, class_327 f, FightState.State s, FightState.Entry e,
                                 int right, int y) {
        // Potion advantages are left out here; potionChips shows them instead.
        int sum = 0;
        for (FightState.Adv a : s.advs)
            if (a.target().equals(e.uuid()) && !a.potion()) sum += a.value();
        // A zero sum draws nothing; negative sums already carry their sign from the number text.
        if (sum == 0) return;
        String t = (sum > 0 ? "+" : "") + sum;
        int w = f.method_1727(t) + 5;
        FightDraw.fill(g, right - w, y, w, 10, 0xD10C0806);
        FightDraw.text(g, f, t, right - w + 3, y + 1, sum > 0 ? 0xFF9DBE84 : 0xFFE0503F);
    }

    private static void hit(class_310 mc, FightState.State s, FightState.Entry e,
                            int x, int y, int w, int h, UUID me) {
        UUID u = e.uuid();
        // поверженные карты некликабельны, кроме своей
        if (e.down() && !u.equals(me)) return;
        // Click priority: advantage picking, then spell aiming, then own portrait, then attack on
        // the player's own turn, otherwise peek. A target that spell aiming does not allow gets no
        // click region at all.
        if (FightAdvantagePanel.picking) {
            FightHud.hit("adv_pick", x, y, w, h,
                () -> FightAdvantagePanel.pick(u));
            return;
        }
        if (SpellAim.active()) {
            if (SpellAim.allowed(u))
                FightHud.hit("aim", x, y, w, h, () -> SpellAim.toggle(u));
            return;
        }
        if (u.equals(me)) {
            FightHud.hit("portrait", x, y, w, h,
                () -> mc.method_1507(new FightPortraitScreen()));
        } else if (s.myTurn() && s.phase == FightState.PH_TURN) {
            FightHud.hit("q_attack", x, y, w, h, () -> attack(mc, u));
        } else {
            FightHud.hit("peek", x, y, w, h, () -> FightCamera.peek(u));
        }
    }

    /** Атака по карте с клиентской проверкой: цель видна и в досягаемости. */
    private static void attack(class_310 mc, UUID u) {
        // Conditions are checked again because the click callback runs after the frame that
        // registered it.
        FightState.State s = FightState.state;
        if (s == null || !s.myTurn() || s.phase != FightState.PH_TURN
            || mc.field_1724 == null || mc.field_1687 == null) return;
        class_1657 t = mc.field_1687.method_18470(u);
        if (t == null) {
            FightHud.toast("Не видно отсюда");
            return;
        }
        // в тактическом режиме атака идёт как клик по цели
        if (FightTactical.active()) {
            FightTactical.hoverActor = t;
            FightTactical.hoverItem = null;
            FightTactical.click(mc, 0);
            return;
        }
        // Melee needs a reach distance of at most 3.0; magic uses s.special and ranged weapons use
        // s.ranged, each with 0.05 tolerance.
        double reach = FightTactical.reachDist(mc.field_1724, t);
        double dist = mc.field_1724.method_5739(t);
        // магия и дальнобойное оружие бьют в пределах своей дальности
        boolean far = s.magicOn() ? dist <= s.special + 0.05
            : s.rangedWeapon() && dist <= s.ranged + 0.05;
        if (!far && !(reach <= 3.0)) {
            FightHud.toast("Не дотягиваетесь: " + FightDraw.fmtBl(dist) + " бл");
            return;
        }
        // Both flags are sent as false for queue clicks.
        FightNet.attack(u, false, false);
    }

    /** Кольцо таймера по контуру карты: тёмная подложка и заполненная доля f. */
    static void ring(class_332 g, int x, int y, int w, int h, int c, float f) {
        // Two dark layers cover the whole perimeter, then the filled share is drawn over them in
        // the given colour, the outer layer at alpha 150.
        ringPart(g, x - 1, y - 1, w + 2, h + 2, 1f, 0xBF0E0A08);
        ringPart(g, x - 2, y - 2, w + 4, h + 4, 1f, 0x800E0A08);
        ringPart(g, x - 1, y - 1, w + 2, h + 2, f, c);
        ringPart(g, x - 2, y - 2, w + 4, h + 4, f, FightDraw.rgba(c, 150));
    }
    /** Заполняет долю f периметра прямоугольника; путь идёт по часовой
     *  стрелке от середины верхней стороны. */
    private static void ringPart(class_332 g, int X, int Y, int W, int H,
                                 float f, int c) {
        // n is the count of perimeter pixels; W 118 and H 46 give 324. from pixels are skipped at
        // the path's start, so the fill is the last f of the path and shrinks toward its end just
        // left of top centre.
        int n = 2 * W + 2 * H - 4;
        int from = Math.round((1f - f) * n);
        int cx = X + W / 2, i = 0;
        // отрезки: начало, направление, длина
        int[][] seg = {{cx, Y, 1, 0, X + W - cx}, {X + W - 1, Y + 1, 0, 1, H - 1},
            {X + W - 2, Y + H - 1, -1, 0, W - 1}, {X, Y + H - 2, 0, -1, H - 1},
            {X + 1, Y, 1, 0, cx - X - 1}};
        for (int[] s : seg) {
            // a is where drawing starts within the segment; segments that end before from are
            // skipped. Example: f 0.25 with n 324 gives from 243; the left side draws from pixel
            // 22 onward and the top-left piece in full, 81 pixels in all.
            int a = Math.max(from - i, 0), len = s[4];
            if (a < len) {
                int x = s[0] + s[2] * a, y = s[1] + s[3] * a;
                int ex = s[0] + s[2] * (len - 1), ey = s[1] + s[3] * (len - 1);
                // min and abs turn leftward or upward segments into a positive rectangle.
                FightDraw.fill(g, Math.min(x, ex), Math.min(y, ey),
                    Math.abs(ex - x) + 1, Math.abs(ey - y) + 1, c);
            }
            i += len;
        }
    }

    /** Угловые скобки вокруг карты-цели и номер цели. */
    private static void targetMarks(class_332 g, class_327 f, int x, int y, int w, int h, int num) {
        int c = 0xFFB59AE0;
        int L = 6; // длина стороны скобки
        // Each corner sits 3 px outside the card, with direction signs pointing its two arms along
        // the edges.
        int[][] cs = {{x - 3, y - 3, 1, 1}, {x + w + 2, y - 3, -1, 1},
            {x - 3, y + h + 2, 1, -1}, {x + w + 2, y + h + 2, -1, -1}};
        for (int[] q : cs) {
            FightDraw.fill(g, Math.min(q[0], q[0] + q[2] * (L - 1)), q[1], L, 1, c);
            FightDraw.fill(g, q[0], Math.min(q[1], q[1] + q[3] * (L - 1)), 1, L, c);
        }
        // The number badge is centred over the name column, just above the card.
        FightDraw.numBadge(g, f, x + 50 + (w - 56) / 2, y - 5, num);
    }

    /** Щит — пиксельарт 7x8, верх светлее; рядом величина щита. */
    private static final String[] SHIELD = {
        ".XXXXX.", "XXXXXXX", "XXXXXXX", "XXXXXXX",
        ".XXXXX.", ".XXXXX.", "..XXX..", "...X..."};
    private static void shieldBadge(class_332 g, class_327 f, int x, int y, int val) {
        // A shield value of zero or less shows the icon alone, 8 px wide.
        String t = val > 0 ? String.valueOf(val) : "";
        int w = 8 + (t.isEmpty() ? 0 : f.method_1727(t) + 3);
        FightDraw.fill(g, x, y, w, 11, 0xD10C0806);
        for (int j = 0; j < SHIELD.length; j++)
            for (int i = 0; i < SHIELD[j].length(); i++)
                if (SHIELD[j].charAt(i) == 'X')
                    FightDraw.fillF(g, x + 1 + i, y + 1.5f + j, 1f, 1f,
                        j < 2 ? 0xFFB8C6D8 : i < 3 ? 0xFF8FB4D8 : 0xFF5A7898);
        if (!t.isEmpty()) FightDraw.text(g, f, t, x + 9, y + 2, 0xFFB8D0EA);
    }

    /** Бейдж «контроль»: два кольца-значка и мелкая подпись. */
    private static void controlBadge(class_332 g, class_327 f, int x, int y) {
        String t = "контроль";
        // Half-scale text width plus 14 px for the two ring icons and a gap.
        int w = Math.round(f.method_1727(t) * 0.5f) + 14;
        int c = 0xFFB59AE0;
        FightDraw.fill(g, x, y, w, 9, 0xD91A0E24);
        // Each icon is a 5x5 ring outline with open corners, at x offsets 1 and 5.
        for (int ox : new int[]{1, 5}) {
            FightDraw.fill(g, x + ox + 1, y + 2, 3, 1, c);
            FightDraw.fill(g, x + ox + 1, y + 6, 3, 1, c);
            FightDraw.fill(g, x + ox, y + 3, 1, 3, c);
            FightDraw.fill(g, x + ox + 4, y + 3, 1, 3, c);
        }
        FightDraw.textK(g, f, t, x + 12, y + 2.5f, c, 0.5f, false);
    }
}
