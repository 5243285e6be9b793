/*
 * Builds the cells of the fight action bar from one fight-state snapshot. window lists per-turn
 * techniques, fight spells, the magic toggle, bandaging and Oblik skills; fixed lists dash,
 * retreat, throw, drink, advantage, escape and skip; vote lists leave, no-defence and abort;
 * camera lists a single camera switch. Each cell carries a title, wrapped description, a status
 * line explaining availability or cooldown, an icon, an enabled flag and a click action that calls
 * FightNet, SpellAim or a panel toggle. actionLeft and spentWhy share one rule: dash, retreat and
 * potion escape each use up the single turn action. Text helpers wrap by the client font's pixel
 * width and choose Russian plural forms for turn counts.
 */
package ignis.fight;

import com.votive.oblik.gui.SpellClientState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;

public final class FightAbilities {

    /**
     * Builds an identifier in the "votivefight" namespace: act("magic") gives
     * "textures/gui/act_magic.png".
     */
    private static class_2960 act(String n) {
        return class_2960.method_60655("votivefight", "textures/gui/act_" + n + ".png");
    }
    private static final class_2960 MEDIK = class_2960.method_60655("votiveoblik", "textures/gui/skills/medik_praktikant_yes.png");

    private FightAbilities() {}

    /**
     * Cell order is techniques, then fight spells, then bandaging, then Oblik skills; the generic
     * magic toggle, when added, is inserted at index 0 so it comes first.
     */
    static List<FightBar.Cell> window(FightState.State s) {
        List<FightBar.Cell> out = new ArrayList<>();
        for (FightState.Tech t : s.techs) {
            // A technique marked still is usable only if the player has not moved this turn;
            // techniques without that mark always pass this check.
            boolean stood = !t.still() || !s.movedThisTurn();
            boolean on = t.can() && stood;
            // Status priority: the server's reason, shown only when the technique is unavailable;
            // then the movement block; then the remaining cooldown; then a generic "unavailable";
            // otherwise the technique's own meta text.
            String meta = !t.can() && t.why() != null && !t.why().isBlank() ? t.why()
                : !stood ? "в этот ход уже шли — только стоя"
                : !t.can() && t.cd() > 0 ? "откат — ещё " + t.cd() + " " + turns(t.cd())
                : !t.can() ? "сейчас недоступно"
                : t.meta();
            // Each technique is converted to a spell, so aiming and activation reuse SpellAim, and
            // the cell id is that spell's id.
            FightState.Spell sp = SpellAim.techSpell(t);
            out.add(new FightBar.Cell(sp.id(), t.name(), wrap(t.desc(), 180, 3), meta,
                FightBar.gui(t.icon()), on, t.cd() > 0 ? String.valueOf(t.cd()) : null,
                false, false,
                SpellAim.aiming(sp.id()),
                () -> SpellAim.start(sp)));
        }
        // Ids of the fight spells are collected so the Oblik list at the end can skip skills
        // already shown here.
        Set<String> fightIds = new HashSet<>();
        // If any fight spell is itself a toggle, the separate generic magic toggle below is not
        // added.
        boolean defToggle = s.spells.stream().anyMatch(FightState.Spell::toggle);
        for (FightState.Spell sp : s.spells) {
            fightIds.add(sp.id());
            // Without an icon name, the spell falls back to the generic act_magic texture.
            class_2960 ic = (sp.icon() != null && !sp.icon().isBlank())
                ? class_2960.method_60655("votiveoblik", "textures/gui/skills/spell_" + sp.icon() + ".png") : act("magic");
            // Toggle spells stay clickable even when can() is false, so they can always be
            // switched.
            boolean on = sp.toggle() || sp.can();
            // The server reason and the generic "unavailable" text apply only to non-toggle spells
            // that are unavailable. The generic text is used only when there is no cooldown;
            // otherwise spellMeta shows the cooldown or toggle wording.
            String meta = !sp.can() && !sp.toggle() && sp.why() != null && !sp.why().isBlank() ? sp.why()
                : (!sp.can() && !sp.toggle() && sp.cd() <= 0
                    ? "сейчас недоступно" : spellMeta(sp));
            // Ids get an "fs:" prefix. The click action depends on the spell: toggles call
            // FightNet.magic, self-cast spells are sent at once with an empty target list, and all
            // others start aiming.
            out.add(new FightBar.Cell("fs:" + sp.id(), sp.name(), desc(sp.id(), spellDesc(sp)), meta, ic, on,
                sp.cd() > 0 ? String.valueOf(sp.cd()) : null, sp.toggle() && s.magicDefOn, sp.toggle(),
                SpellAim.aiming(sp.id()),
                sp.toggle() ? FightNet::magic
                    : (sp.selfCast() ? (() -> FightNet.castSpell(sp.id(), List.of()))
                        : (() -> SpellAim.start(sp)))));
        }
        if (s.isSpecial() && !defToggle) {
            out.add(0, new FightBar.Cell("magic", "Магия",
                List.of("Включено — в бою только", "спец. кости, и в защите тоже."),
                "тумблер · хода не тратит",
                act("magic"), true, null, s.magicOn(), true, false, FightNet::magic));
        }
        if (s.canHeal()) {
            // Bandaging is enabled only while the turn action is unused; otherwise its status
            // names what used it up.
            boolean actLeft = actionLeft(s);
            out.add(new FightBar.Cell("heal", "Перевязка", List.of("+1 сердце.", "Раз за бой."),
                actLeft ? "действие хода" : spentWhy(s), MEDIK, actLeft, null, false, false, false,
                FightNet::heal));
        }
        // An Oblik skill "spell:X" is dropped when X is already a fight spell. substring(6) strips
        // the six-character prefix, so "spell:fire" is checked as "fire". Skills without that
        // prefix are always added.
        for (FightBar.Cell a : OblikSpells.list())
            if (!(a.id().startsWith("spell:") && fightIds.contains(a.id().substring(6))))
                out.add(a);
        return out;
    }

    /**
     * Cells are added in the order dash, retreat, throw, drink, advantage, escape, skip. Skip is
     * always present and always enabled.
     */
    static List<FightBar.Cell> fixed(FightState.State s) {
        List<FightBar.Cell> out = new ArrayList<>();
        boolean actLeft = actionLeft(s);

        if (s.canDash()) {
            String x = num(s.baseMove);
            // In v14, with baseMove 8, dashMult 1.5 and dashDie 4, the second line reads "8 × 1,5
            // + d4 блоков вместо 8." The older rules show fixed numbers.
            List<String> d = s.v14 ? List.of("Потратить действие хода —", x + " × " + num(s.dashMult) + " + d" + s.dashDie + " блоков вместо " + x + ".")
                                   : List.of("Потратить действие хода —", "до 12 блоков за ход вместо 8.");
            // When the dash is not ready, the status blames a retreat or potion escape if one used
            // the action. Otherwise, in v14 on the ring, it shows the move limit after the dash.
            String meta = s.dashReady() ? "действие хода · доступно всем"
                : (s.retreating() || s.potionEscape() ? spentWhy(s)
                    : (s.v14 && s.ring ? "рывок сделан · ход " + FightDraw.fmtBl(s.moveMax) + " бл" : "действие хода уже потрачено"));
            out.add(new FightBar.Cell("dash", "Рывок", d, meta, FightBar.gui("flee_winged"),
                s.dashReady(), null, false, false, false, FightNet::dash));
        }

        if (s.retreatOn()) {
            var mc = class_310.method_1551();
            // me is null when there is no local player or the state has no entry for that player's
            // UUID. The leg check below runs only for a non-null entry.
            var me = mc.field_1724 == null ? null : s.find(mc.field_1724.method_5667());
            // Reasons are checked in this order: already retreating, cooldown, action spent, leg
            // wound, not ready. The enabled flag comes from retreatReady alone; this text only
            // explains it.
            String meta = s.retreating() ? "отступаете в этот ход"
                : s.retreatWait > 0 ? "откат — ещё " + s.retreatWait + " " + turns(s.retreatWait)
                : !actLeft ? spentWhy(s)
                : me != null && me.legHurt() ? "ранен в ногу — не отойти"
                : !s.retreatReady() ? "сейчас недоступно"
                : "действие хода · раз в три хода";
            out.add(new FightBar.Cell("retreat", "Отступить",
                wrap("Отойти на обычный ход без удара вне очереди. Тратит действие. Раз в три хода.", 180, 3), meta, act("escape"),
                s.retreatReady(), s.retreatWait > 0 ? String.valueOf(s.retreatWait) : null,
                false, false, s.retreating(), FightNet::retreat));
        }

        if (s.v09) {
            // In pick mode, a panel opens to choose what to throw, and the cell shows as busy
            // while that panel or throw aiming is active. The other branch throws whatever is in
            // the player's hand.
            if (s.throwPick()) {
                boolean busy = FightThrowPanel.open || SpellAim.throwing();
                out.add(new FightBar.Cell("throw", "Метнуть",
                    s.throwFurniture()
                        ? List.of("Что-нибудь из инвентаря", "или мелкую мебель рядом.")
                        : List.of("Что-нибудь из инвентаря:", "нож, топор, факел, зелье."),
                    !actLeft ? spentWhy(s)
                        : "дальний бой до " + FightDraw.fmtBl(s.ranged) + " бл · действие хода",
                    FightBar.gui("act2_throw"), actLeft, null, busy, true, busy,
                    FightThrowPanel::toggle));
            } else {
                var mc = class_310.method_1551();
                // has requires a local player; its second check decides whether the "hand empty"
                // status is shown.
                boolean has = mc.field_1724 != null && !mc.field_1724.method_6047().method_7960();
                List<String> list = List.of("Метнуть то, что в руке: меч,", "нож, топор, факел, зелье.");
                String throwMeta = !has ? "в руке пусто"
                    : !actLeft ? spentWhy(s)
                    : "дальний бой до " + FightDraw.fmtBl(s.ranged) + " бл";
                out.add(new FightBar.Cell("throw", "Метнуть",
                    list, throwMeta, FightBar.gui("act2_throw"),
                    has && actLeft, null, false, false, SpellAim.throwing(), SpellAim::startThrow));
            }
        }

        // Drinking is offered only under v15 rules with potions enabled and tactical mode active,
        // and the cell appears only if the player has a potion.
        if (s.v15 && s.potionsOn && FightTactical.active()) {
            var mc = class_310.method_1551();
            if (FightInput.hasPotion(mc)) {
                boolean holds = FightInput.holdsPotion(mc);
                boolean drinking = FightInput.drinking(mc);
                // Drinking takes priority in the status, then the need to hold a potion. When
                // drinking is allowed, the held item's name is shown; otherwise potionWhy explains
                // the block.
                String meta = drinking ? "пьёте…"
                    : !holds ? "возьмите зелье в руку — клик по ячейке хотбара"
                    : s.potionOk() ? "действие хода · " + mc.field_1724.method_6047().method_7964().getString()
                    : potionWhy(s, actLeft);
                out.add(new FightBar.Cell("drink", "Выпить",
                    List.of("Выпить зелье из руки."),
                    meta, FightBar.gui("act_potion"),
                    holds && s.potionOk() && !drinking, s.potionWait > 0 ? String.valueOf(s.potionWait) : null,
                    drinking, false, drinking, () -> FightInput.drink(class_310.method_1551())));
            }
        }

        if (s.v08 && s.advantageOn())
            out.add(new FightBar.Cell("adv", "Ролевое преимущество",
                List.of("Отыграйте и попросите прибавку", "или помеху — себе или другому."),
                "п. 1.7 · согласны все или решит следящий",
                FightBar.gui("adv_mask"), true, null, FightAdvantagePanel.open, true,
                FightAdvantagePanel.open, FightAdvantagePanel::toggle));

        // This cooldown badge is computed once and used only by the roll-based escape cell.
        String escWait = s.escapeWait > 0 ? String.valueOf(s.escapeWait) : null;
        // When distance makes the escape free, no roll or cooldown applies and the cell is always
        // enabled.
        if (s.distanceFree())
            out.add(new FightBar.Cell("escape", "Уйти от погони",
                List.of("Враги вас не догонят:", "уход без броска и отката."),
                "побег по дистанции · эксп.", FightBar.gui("escape"), true, null,
                false, false, false, () -> FightNet.escape(false)));
        else {
            // A potion escape allows escaping this turn even though actionLeft returns false once
            // potionEscape is set.
            boolean escAct = actLeft || s.potionEscape();
            List<String> d = s.distanceMode()
                ? List.of("Бросок на побег: удался —",
                     "ход, ещё ход, снова бросок.", "Эксп.: дальше хода врагов — без броска.")
                : List.of("Бросок на побег: удался —", "ход, ещё ход, снова бросок.");
            out.add(new FightBar.Cell("escape", "Побег", d,
                s.escapeWait > 0 ? "откат — ещё " + s.escapeWait + " " + turns(s.escapeWait)
                    : !escAct ? spentWhy(s)
                    : !s.escapeReady() ? "сейчас недоступно"
                    : s.potionEscape() ? "зелье побега · бежать можно в этот ход"
                    : "действие хода · доступно всем",
                FightBar.gui("escape"), s.escapeReady() && escAct, escWait, false, false, false,
                () -> FightNet.escape(false)));
        }

        out.add(new FightBar.Cell("skip", "Пропуск хода",
            List.of("Закончить ход сейчас."),
            "доступно всем", FightBar.gui("skip"), true, null, false, false, false,
            FightNet::skip));
        return out;
    }

    /**
     * voteKind 0 means no vote is running. Leaving is enabled only then; otherwise the status asks
     * the player to wait for the result.
     */
    static List<FightBar.Cell> vote(FightState.State s) {
        List<FightBar.Cell> out = new ArrayList<>();
        boolean free = s.voteKind == 0;
        out.add(new FightBar.Cell("leave", "Выйти из боя",
            List.of("Никто не против за 15 с —", "вы выходите из боя."),
            free ? "кто-то против — остаётесь" : "уже идёт голосование — дождитесь итога",
            FightBar.gui("leave_door"), free, null, false, false, false, () -> FightNet.propose(FightState.V_LEAVE)));
        // In v08, the no-defence toggle never uses the turn; its icon and status switch with
        // noDefend().
        if (s.v08)
            out.add(new FightBar.Cell("nodef", "Не защищаться",
                List.of("Удары по вам проходят", "без броска защиты."),
                s.noDefend() ? "п. 1.5 · включено — нажмите, чтобы защищаться"
                    : "п. 1.5 · тумблер, хода не тратит",
                FightBar.gui(s.noDefend() ? "nodef_on" : "nodef"),
                true, null, s.noDefend(), true, false, FightNet::noDefend));
        // Only the leading player gets the abort cell.
        if (s.amLeader())
            out.add(new FightBar.Cell("abort", "Прервать бой",
                List.of("Вы ведёте бой: закончить", "его сразу, без победителя."),
                "только у ведущего", FightBar.gui("abort"), true, null, false, false, false,
                FightNet::abort));
        return out;
    }

    /**
     * Returns exactly one cell that switches between the two camera modes. While the camera is
     * watching or following the turn, the cell gives the camera back to the player until the turn
     * changes.
     */
    static List<FightBar.Cell> camera(FightState.State s) {
        if (FightCamera.wantsWatch() || FightTactical.following())
            return List.of(new FightBar.Cell("cam_own", "Своя камера",
                List.of("Камера снова ваша", "до конца этого хода."),
                "сейчас камера следит за ходом", FightBar.gui("cam_own_eye_m"), true,
                null, false, false, false, () -> {
                    FightCamera.ownUntilTurnChange();
                    FightTactical.ownCamera(true); }));
        return List.of(new FightBar.Cell("cam_turn", "Камера хода",
            List.of("Снова следить за тем,", "кто сейчас ходит."),
            "сейчас камера ваша", FightBar.gui("cam_turn_eye_m"), true,
            null, false, false, false, () -> {
                FightCamera.followTurn();
                FightTactical.ownCamera(false); }));
    }

    /**
     * True when dashing is not possible or the dash is still unused, and neither a retreat nor a
     * potion escape happened this turn. For example, canDash true with dashReady false gives
     * false.
     */
    private static boolean actionLeft(FightState.State s) {
        return (!s.canDash() || s.dashReady()) && !s.retreating() && !s.potionEscape();
    }

    /**
     * Bit 1 of potionFlags, the cursed-potion case, is checked before the cooldown and the spent
     * action.
     */
    private static String potionWhy(FightState.State s, boolean actLeft) {
        if ((s.potionFlags & 1) != 0) return "проклятые зелья не используют";
        if (s.potionWait > 0) return "откат — ещё " + s.potionWait + " " + turns(s.potionWait);
        return !actLeft ? spentWhy(s) : "сейчас нельзя";
    }

    /**
     * When neither a retreat nor a potion escape is set, the dash is assumed to have used the
     * action.
     */
    private static String spentWhy(FightState.State s) {
        return s.retreating() ? "действие хода ушло на отступление"
            : s.potionEscape() ? "действие хода ушло на зелье" : "действие хода ушло на рывок";
    }

    /**
     * Formats with fmt and then swaps the decimal point for a comma: 1.5 becomes "1,5".
     */
    private static String num(float d) { return fmt(d).replace('.', ','); }

    /**
     * Dragon tail and breath show cooldowns in rounds ("круг."); every other spell uses the turn
     * plural. With no cooldown, the kind picks a fixed rule text.
     */
    private static String spellMeta(FightState.Spell sp) {
        if (sp.toggle()) return "тумблер · хода не тратит";
        if (sp.cd() > 0) {
            String u = sp.kind() == FightState.SK_DRAGON_TAIL || sp.kind() == FightState.SK_DRAGON_BREATH ? " круг." : " " + turns(sp.cd());
            return "откат — ещё " + sp.cd() + u;
        }
        return switch (sp.kind()) {
            case FightState.SK_MASS_ATTACK -> "раз в 3 хода · общий откат с массовой защитой";
            case FightState.SK_MASS_DEFENSE -> "раз в 3 хода · общий откат с массовой атакой";
            case FightState.SK_CONTROL, FightState.SK_MASS_CONTROL -> "раз в 3 хода · общий откат контроля";
            case FightState.SK_SUPPORT -> "вместо атаки · до вашего хода";
            case FightState.SK_DRAGON_RECOVERY -> "действие хода · 1 раз, в своём логове — 2";
            case FightState.SK_DRAGON_BREATH -> "область 9×9 · высота ±2 · раз в 4 круга";
            case FightState.SK_DRAGON_TAIL -> "до 3 целей вплотную · раз в 2 круга";
            case FightState.SK_DRAGON_WINGS -> "до 2 целей · контроль без раны · d12 >8";
            case FightState.SK_DRAGON_SPARK -> "одна цель · +1 к спец. атаке";
            default -> "действие хода · без отката";
        };
    }

    /**
     * Fallback description used by desc when SpellClientState has no text for the spell. Mass and
     * support kinds insert targets(); support changes its wording when there is more than one
     * target.
     */
    private static String spellDesc(FightState.Spell sp) {
        return switch (sp.kind()) {
            case FightState.SK_MAGIC_ATTACK -> "Спец. атака по одной цели в пределах дальности магии.";
            case FightState.SK_MASS_ATTACK -> "Один бросок спец. атаки по " + sp.targets() + " целям, каждая защищается.";
            case FightState.SK_MASS_DEFENSE -> "Один бросок спец. защиты — щит " + sp.targets() + " своим на два круга. Удар должен пробить сперва щит, потом их защиту.";
            case FightState.SK_CONTROL -> "Попал — цель вместо хода бросает спасбросок.";
            case FightState.SK_MASS_CONTROL -> "Контроль по " + sp.targets() + " целям одним броском.";
            case FightState.SK_SUPPORT -> (sp.targets() > 1 ? sp.targets() + " союзникам" : "Союзнику") + " +половина вашего спец. фактора к физ. броскам до вашего хода.";
            case FightState.SK_DRAGON_RECOVERY -> "+1 сердце в драконьем облике. Тратит ход; второе применение — только в подтверждённом логове.";
            case FightState.SK_DRAGON_TAIL -> "Тесноту и отсутствие укрытий у выбранных целей разово подтверждает следящий. После подтверждения повторите применение по тем же целям.";
            case FightState.SK_DRAGON_WINGS -> "Сначала спец. атака против защиты. При попадании цель тратит ход на чистый d12 >8; провал — ещё один ход. Повторно — после трёх атак цели.";
            case FightState.SK_DRAGON_SPARK -> "+1 только к этой спец. атаке, по одной цели в пределах дальности заклинаний.";
            case FightState.SK_DRAGON_BREATH -> "Выберите участника — центр области. Задеет всех живых участников в квадрате 9×9 на высоте ±2, включая союзников. Самого дракона не задевает.";
            default -> "Включено — защищаетесь спец. костями.";
        };
    }

    /**
     * Scans the Oblik spell list for a matching id; if several match, the last one wins. Any
     * throwable, or a blank or missing text, falls back to the given description.
     */
    static List<String> desc(String spellId, String fallback) {
        String d = null;
        try {
            for (var e : SpellClientState.spells)
                if (e.id().equals(spellId)) d = e.desc();
        } catch (Throwable ignored) {}
        return wrap(d != null && !d.isBlank() ? d : fallback, 180, 3);
    }

    /**
     * Wraps greedily by pixel width using the client font. A single word wider than width still
     * gets its own line. Empty text yields an empty list, because the only word is "" and it never
     * leaves the line non-empty.
     */
    static List<String> wrap(String text, int width, int maxLines) {
        class_327 tr = class_310.method_1551().field_1772;
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : text.replace('\n', ' ').trim().split("\\s+")) {
            String next = line.isEmpty() ? w : line + " " + w;
            if (tr.method_1727(next) > width && !line.isEmpty()) {
                out.add(line.toString());
                line = new StringBuilder(w);
                // Stops once maxLines lines are full. The word that overflowed stays in line, so
                // the branch below adds the ellipsis.
                if (out.size() == maxLines) break;
            } else line = new StringBuilder(next);
        }
        if (out.size() < maxLines && !line.isEmpty()) out.add(line.toString());
        else if (out.size() == maxLines && !line.isEmpty()) {
            String l = out.get(maxLines - 1);
            // Cuts the last line so that it plus "…" fits within width.
            out.set(maxLines - 1, tr.method_27523(l, width - tr.method_1727("…")) + "…");
        }
        return out;
    }

    /**
     * Russian plural for "turn": 1 and 21 give ход; 2–4 and 22 give хода; 5, 11–19 and 112 give
     * ходов.
     */
    private static String turns(int n) {
        int a = n % 100, b = n % 10;
        if (a > 10 && a < 20) return "ходов";
        if (b == 1) return "ход";
        if (b >= 2 && b <= 4) return "хода";
        return "ходов";
    }

    /**
     * Whole values print without a fraction (8.0 gives "8"); others print with one decimal and a
     * dot, since Locale.ROOT is used (1.5 gives "1.5").
     */
    static String fmt(float d) {
        return d == Math.floor(d) ? String.valueOf((int) d) : String.format(Locale.ROOT, "%.1f", d);
    }

    static final class OblikSpells {
        private OblikSpells() {}

        /**
         * Builds one cell per Oblik skill. Cooldowns are in seconds and rounded up, so 2.1 shows
         * as 3. A skill is enabled only when available and off cooldown. Clicking casts it locally
         * and then reports it through FightNet.spell. Because the try wraps the whole loop, a
         * failure returns the cells built up to that point.
         */
        static List<FightBar.Cell> list() {
            List<FightBar.Cell> out = new ArrayList<>();
            try {
                for (var e : SpellClientState.spells) {
                    double cd = SpellClientState.cooldownLeft(e.id());
                    boolean on = e.available() && cd <= 0;
                    String id = e.id(), name = e.name();
                    List<String> d = e.desc() == null || e.desc().isBlank()
                        ? List.of("Умение Облика.") : wrap(e.desc(), 180, 3);
                    String meta = cd > 0 ? "откат — ещё " + (int) Math.ceil(cd) + " с"
                        : (on ? "умение · действие хода" : "сейчас недоступно");
                    out.add(new FightBar.Cell("spell:" + id, name, d, meta, e.iconTexture(),
                        on, cd > 0 ? String.valueOf((int) Math.ceil(cd)) : null,
                        false, false, false, () -> {
                            SpellClientState.cast(id);
                            FightNet.spell(id, name); }));
                }
            } catch (Throwable ignored) {}
            return out;
        }

        /**
         * Asks SpellClientState to reload; any throwable is ignored so the bar can still be drawn.
         */
        static void refresh() {
            try { SpellClientState.request(); } catch (Throwable ignored) {}
        }
    }
}
