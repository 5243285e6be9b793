package ignis.fight;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Режим выбора цели: заклинания, приёмы (id с префиксом {@link #TECH}) и метание предмета.
 * Цели копятся в {@link #targets}; набралось нужное число или нажат Enter — выбранное уходит на сервер.
 */
public final class SpellAim {
    private SpellAim() {
    }

    /** Вид прицела по выбранному заклинанию; -1 — без прицела (нет заклинания, метание, приём, вид 10). */
    public static int aimKind() { return spell == null || throwing() || tech() != null ? -1
            : spell.kind() == FightState.SK_DRAGON_WINGS ? 4 : spell.kind() == FightState.SK_DRAGON_TAIL ? -1 : spell.kind() >= FightState.SK_DRAGON_SPARK ? 0 : spell.kind(); }

    /** Приёмы выбираются как заклинания вида 8 с id «tech:» + id приёма. */
    static final String TECH = "tech:";
    static FightState.Spell techSpell(FightState.Tech t) {
        // A technique always becomes a kind-8 spell with one target, carrying the technique's
        // cooldown, availability and reason.
        return new FightState.Spell(TECH + t.id(), t.name(), t.icon(), FightState.SK_TECH, 1,
                t.cd(), t.can(), t.why());
    }
    /** Выбранный приём, если выбран приём. */
    static FightState.Tech tech() {
        FightState.State st = FightState.state;
        // This is null when nothing is selected, there is no state, the id lacks the prefix, or
        // the state no longer has that technique.
        return spell == null || st == null || !spell.id().startsWith(TECH) ? null
                : st.tech(spell.id().substring(TECH.length()));
    }

    /** Дальность выбранного: приём — магия, лук или ближний бой; заклинание вида 10 — ближний бой;
     *  метание — дальний бой; прочее — дальность заклинаний. */
    static float pickRange(FightState.State st) {
        FightState.Tech tk = tech();
        if (tk != null) return tk.magic() ? spellRange(st) : tk.bow() ? st.ranged : st.melee;
        if (spell != null && spell.kind() == FightState.SK_DRAGON_TAIL) return st.melee;
        return throwing() ? st.ranged : spellRange(st);
    }
    /** Дальность заклинаний, присланная сервером; если её нет — не меньше 14 блоков. */
    static float spellRange(FightState.State st) {
        // Example: spellRange 0 with special 10 gives 14, and with special 20 it gives 20.
        return st.spellRange > 0 ? st.spellRange : Math.max(st.special, 14);
    }

    // ═══ Метание ═══
    static final String THROW_ID = "__throw";
    /** Метание предмета из руки. */
    static final FightState.Spell THROW = new FightState.Spell(THROW_ID, "Метнуть", "", FightState.SK_THROW, 1, 0, true, "");
    /**
     * This is the current selection, and null means not aiming. Every exit from aiming sets it to
     * null and clears the targets.
     */
    static FightState.Spell spell;

    static boolean throwing() { return spell != null && THROW_ID.equals(spell.id()); }

    /** Метание с заданной подписью. */
    static void startThrow(String label) {
        // This also makes the switch to a throw use the first-selection sound.
        spell = null; // чтобы start не счёл это повторным выбором
        start(new FightState.Spell(THROW_ID, label, "", FightState.SK_THROW, 1, 0, true, ""));
    }

    static void startThrow() {
        start(THROW);
    }

    // ═══ Выбор целей ═══
    static final List<UUID> targets = new ArrayList<>();
    /** Когда начат выбор. */
    static long startedAt;
    private static boolean enterWas;
    /** Когда последний раз отправлено заклинание. */
    static long lastCast;

    static boolean active() { return spell != null; }

    static boolean aiming(String id) { return spell != null && spell.id().equals(id); }

    /** Начать выбор цели; тумблеры не целятся, повторный выбор того же — каст. */
    static void start(FightState.Spell s) {
        // A null spell or a toggle is ignored and leaves the current selection as it is.
        if (s == null || s.toggle()) return;
        // Picking the same id again casts. With no targets yet, that cast does nothing.
        if (aiming(s.id())) { cast(); return; }
        boolean wasActive = spell != null;
        spell = s; targets.clear(); startedAt = System.currentTimeMillis();
        if (s.kind() == FightState.SK_TECH) FightSounds.now("tick", 1.5f, 0.3f);
        else if (wasActive) FightSounds.now("spell_ready", 1.15f, 0.25f); // смена выбора — мягче
        else FightSounds.now("spell_ready", 1.0f, 0.4f);
    }

    /** Отмена выбора. Если метали выбранный в панели предмет — панель метания открывается снова,
     *  когда ход свой и фаза 3. */
    static void cancel() {
        if (spell == null) return;
        // This is captured before the spell is cleared, because throwing() reads the spell.
        boolean repin = throwing() && FightThrowPanel.chosen != null;
        spell = null; targets.clear();
        FightSounds.now("spell_cancel", 1.0f, 0.35f);
        if (repin) {
            FightThrowPanel.chosen = null;
            FightState.State st = FightState.state;
            if (st != null && st.myTurn() && st.phase == FightState.PH_TURN) FightThrowPanel.reopen();
        }
    }

    /** Можно ли целиться через ездовых: только заклинания видов 0 и 1 и если сервер разрешил. */
    static boolean mountsOk() {
        FightState.State st = FightState.state;
        return spell != null && !throwing() && tech() == null && st != null && st.mountKeys
                && (spell.kind() == FightState.SK_MASS_ATTACK || spell.kind() == FightState.SK_MAGIC_ATTACK);
    }

    /** Выбран приём, сбрасывающий с седла. */
    static boolean unseatAim() { FightState.Tech tk = tech(); return tk != null && tk.unseat(); }

    /** Можно ли выбрать цель: не лежащую, для сброса с седла — верхом, враждебным — не себя.
     *  Ездовое выбирается по своему всаднику. */
    static boolean allowed(UUID id) {
        class_310 mc = class_310.method_1551();
        if (spell == null || id == null || mc.field_1724 == null) return false;
        FightState.State st = FightState.state;
        UUID fid = FightMounts.riderOf(id);
        if (fid != null) {  // ездовое: решает его всадник
            FightState.Entry ce = st.find(fid);
            // For a mount, the rider must be in the fight, not down, mounted and not yourself.
            // Mount targeting must also be allowed for this spell.
            return mountsOk() && ce != null && !ce.down() && ce.mounted() && !fid.equals(mc.field_1724.method_5667());
        }
        FightState.Entry e = st == null ? null : st.find(id);
        if (e != null && e.down()) return false;
        FightState.Tech tk = tech();
        // An unseating technique needs a target that is in the fight and mounted.
        if (tk != null && tk.unseat() && (e == null || !e.mounted())) return false; // сбрасывать некого
        // Only hostile spells exclude yourself as a target.
        return !spell.hostile() || !id.equals(mc.field_1724.method_5667());
    }

    /** Почему цель не берётся (далеко / не видно), или null — цель годится. */
    static String why(UUID id) {
        class_310 mc = class_310.method_1551();
        FightState.State st = FightState.state;
        if (spell == null || st == null || id == null || mc.field_1724 == null || mc.field_1687 == null) return null;
        id = FightMounts.who(id); // по ездовому — его всадник, как в allowed
        // Yourself, or your own mount, is never out of reach.
        if (id.equals(mc.field_1724.method_5667())) return null; // себя — без проверок
        FightState.Tech tk = tech();
        if (tk != null && !tk.bow() && !tk.magic()) return null; // ближний приём: дистанцию решает castTech
        class_1657 pl = mc.field_1687.method_18470(id);
        if (pl == null) return null;
        // Kind 10 measures reach distance; everything else measures distance to the player.
        double dist = spell.kind() == FightState.SK_DRAGON_TAIL ? FightTactical.reachDist(mc.field_1724, pl) : mc.field_1724.method_5739(pl);
        double rng = pickRange(st);
        // магический приём в пределах ближнего удара с учётом ездового — без проверок
        if (tk != null && tk.magic() && unseatReach(mc, pl) <= st.melee + 0.05) return null;
        // The 0.05 margin means a range of 14 accepts 14.04 and rejects 14.06.
        if (dist > rng + 0.05)
            return "Далеко · " + FightDraw.fmtBl(dist) + " из " + FightDraw.fmtBl(rng) + " бл";
        if (!mc.field_1724.method_6057(pl)) return "Цель не видно";
        return null;
    }

    /** Годится ли цель по дальности и видимости. */
    static boolean inReach(UUID id) { return why(id) == null; }

    /** Добавить или снять цель; набралось нужное число — каст. */
    static void toggle(UUID id) {
        if (!allowed(id)) return;
        // A deselect is checked before range, so a target that has moved out of reach can still be
        // removed.
        if (targets.remove(id)) { FightSounds.now("tick", 1.3f, 0.25f); return; }
        String no = why(id);
        if (no != null) { FightHud.toast(no); FightSounds.now("tick", 0.8f, 0.25f); return; }
        targets.add(id); FightSounds.now("tick", 1.8f, 0.25f);
        // A spell whose target count is 0 casts on the first target.
        if (targets.size() >= Math.max(1, spell.targets())) cast();
    }

    /** Снять последнюю цель; целей нет — отмена выбора. */
    static void back() {
        if (spell == null) return;
        if (targets.isEmpty()) cancel();
        else { targets.remove(targets.size() - 1); FightSounds.now("tick", 1.1f, 0.25f); }
    }

    /** Отправить выбранное на сервер: метание, приём или заклинание. */
    static void cast() {
        if (spell == null || targets.isEmpty()) return;
        if (throwing()) {
            UUID ti = targets.get(0);
            // The selection is cleared before sending, so a repeat within the same tick finds
            // nothing to cast.
            spell = null; targets.clear();
            FightTactical.face(List.of(ti));
            FightNet.throwAt(ti);
            return;
        }
        FightState.Tech tk = tech();
        if (tk != null) {
            UUID ti = targets.get(0);
            // The label is built before the targets are cleared, while the target is still known.
            String tlabel = tk.name() + " — " + (FightState.state == null ? "?" : FightHud.name(FightState.state, ti));
            spell = null; targets.clear();
            castTech(tk, ti, tlabel);
            return;
        }
        // Only ordinary spells update this; throws and techniques do not.
        lastCast = System.currentTimeMillis();
        FightTactical.face(targets);   // повернуться к целям
        // A copy is sent because the targets are cleared on the next line.
        FightNet.castSpell(spell.id(), List.copyOf(targets));
        spell = null; targets.clear();
    }

    /** Приём: лук, магия или цель в пределах 3 блоков — сразу; ближний издалека — подойти
     *  в тактическом режиме, иначе тост. */
    private static void castTech(FightState.Tech tk, UUID ti, String tlabel) {
        class_310 mc = class_310.method_1551();
        FightState.State st = FightState.state;
        class_1657 tp = mc.field_1687 == null ? null : mc.field_1687.method_18470(ti);
        double reach = tp != null && mc.field_1724 != null
                ? (tk.unseat() ? unseatReach(mc, tp) : FightTactical.reachDist(mc.field_1724, tp)) : 0;
        // A missing target, state or player also sends at once, leaving the check to the server.
        if (tk.bow() || tk.magic() || tp == null || st == null || mc.field_1724 == null || reach <= 3.0) {
            FightTactical.face(List.of(ti));
            FightNet.tech(tk.id(), tlabel, ti);
            return;
        }
        // Walking up to a distant melee target is possible only in tactical mode.
        if (!FightTactical.active()) { FightHud.toast("Не дотягиваетесь"); return; }
        FightTactical.approachThen(mc, st, tp, () -> FightNet.tech(tk.id(), tlabel, ti));
    }

    /** Дистанция до всадника с учётом бокса его ездового — берётся меньшая. */
    static double unseatReach(class_310 mc, class_1657 tp) {
        double d = FightTactical.reachDist(mc.field_1724, tp);
        class_238 fb = FightMounts.box(tp.method_5667());
        // Without a mount box this is just the reach to the rider.
        return fb == null ? d : Math.min(d, FightTactical.reachTo(mc.field_1724, fb));
    }

    /** Номер цели в порядке выбора, начиная с 1; 0 — не выбрана. */
    static int index(UUID id) { int i = targets.indexOf(id); return i < 0 ? 0 : i + 1; }

    /** Каждый тик: сверить выбранное с состоянием боя, убрать негодные цели, по Enter — каст. */
    static void tick(class_310 client) {
        FightState.State st = FightState.state;
        // Because this resets, an Enter already held when the next selection starts counts as a
        // fresh press.
        if (spell == null) { enterWas = false; return; }
        // не свой ход или свободная камера — выбор сбрасывается
        if (st == null || !st.myTurn() || FightCamera.freecam(client)) { spell = null; targets.clear(); FightThrowPanel.chosen = null; return; }
        if (throwing()) {
            // есть что метать: выбранный в панели предмет ещё годен или рука не пуста
            boolean ok = FightThrowPanel.chosen != null ? FightThrowPanel.chosenValid(client)
                    : client.field_1724 != null && !client.field_1724.method_6047().method_7960();
            // The chosen item is cleared before cancel, so cancel does not reopen the throw panel.
            if (!ok) { FightThrowPanel.chosen = null; cancel(); return; }
        } else if (spell.id().startsWith(TECH)) {
            FightState.Tech tk = tech();
            // приём пропал, недоступен или требует неподвижности, а ход уже с движением
            if (tk == null || !tk.can() || tk.still() && st.movedThisTurn()) { cancel(); return; }
            // The technique is rebuilt every tick so the cooldown and availability shown stay
            // current.
            spell = techSpell(tk); // освежить кулдаун и доступность
        } else {
            // свежая версия заклинания из состояния; пропало или недоступно — отмена
            FightState.Spell fresh = null;
            // If several entries share the id, the last one wins.
            for (FightState.Spell x : st.spells) if (x.id().equals(spell.id())) fresh = x;
            if (fresh == null || !fresh.can())    { cancel(); return; }
            spell = fresh;
        }
        // убрать цели, выбывшие из боя или ставшие недопустимыми
        targets.removeIf(id -> st.find(FightMounts.who(id)) == null || !allowed(id));
        // Enter (GLFW key 257) counts only with no screen open. Edge detection makes a held Enter
        // cast once.
        boolean enter = client.field_1755 == null
                && class_3675.method_15987(client.method_22683().method_4490(), GLFW.GLFW_KEY_ENTER);
        if (enter && !enterWas) cast();
        enterWas = enter;
    }
}
