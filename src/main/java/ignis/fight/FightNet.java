/*
 * Builds and sends the client's outgoing fight packets and checks, before attacks, throws,
 * techniques and spells, whether the action can land. Every packet goes through send, which writes
 * one action-code byte and then whatever the caller's W writer adds. Actions that can fail hand
 * FightRp.gate a target label, a refusal reason from attackWhy, rangedWhy or spellWhy (null means
 * no objection), and a callback that does the send. The checks read the shared FightState.state
 * and the client's player and world, and treat missing data as no objection.
 */
package ignis.fight;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;
import net.minecraft.class_310;

/** Клиентская половина дуэли: исходящие пакеты и проверки перед ними. */
public final class FightNet {
    /** Допуск в блоках сверх дальности. */
    private static final double SLACK = 0.3;
    /** Дальность ближней атаки в блоках. */
    private static final double REACH = 3.3;
    /** Отказ при пустом колчане. */
    static final String NO_ARROWS = "Нет стрел — выстрелить нечем";

    private FightNet() {}

    /**
     * Returns silently in demo mode or when method_1562 on the client returns null. An IOException
     * or RuntimeException from a writer drops the whole packet, because the bytes are sent only
     * after the writer finishes.
     */
    private static void send(int action, W w) {
        // В демо сервера нет — ничего не шлём.
        if (FightDemo.ON) return;
        if (class_310.method_1551().method_1562() == null) return;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            out.writeByte(action);
            if (w != null) w.write(out);
            ClientPlayNetworking.send(new ActPayload(bs.toByteArray()));
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Writes 16 bytes, the most significant half first; the server must read the two longs in the
     * same order.
     */
    private static void uuid(DataOutputStream out, UUID u) throws IOException {
        out.writeLong(u.getMostSignificantBits());
        out.writeLong(u.getLeastSignificantBits());
    }

    public static void challenge(UUID target) { send(1, out -> uuid(out, target)); }
    /**
     * Packets with a null writer carry only the action byte.
     */
    public static void accept() { send(2, null); }
    public static void decline() { send(3, null); }
    public static void start() { send(4, null); }

    public static void leave() { send(5, null); }

    public static void join(int fightId) { send(6, out -> out.writeInt(fightId)); }

    /** Атака: бит 1 — особая, бит 2 — верхом (тогда без проверки дальности). */
    public static void attack(UUID target, boolean special, boolean mount) {
        // A mounted attack passes a null reason, so the range checks are skipped. The flags byte
        // is 1 for special and 2 for mounted, so both give 3.
        FightRp.gate(FightRp.Act.ATTACK, targetName(target), mount ? null : attackWhy(target), () -> send(7, out -> {
            uuid(out, target);
            out.writeByte((special ? 1 : 0) | (mount ? 2 : 0));
        }));
    }

    /** Почему атака по цели не пройдёт, или null. */
    static String attackWhy(UUID target) {
        class_310 mc = class_310.method_1551();
        FightState.State s = FightState.state;
        var t = player(target);
        // Missing state, player or target returns null rather than a refusal, so the action is not
        // blocked on the client.
        if (s == null || mc.field_1724 == null || t == null) return null;
        double dist = mc.field_1724.method_19538().method_1022(t.method_19538());
        boolean reach = FightTactical.reachDist(mc.field_1724, t) <= REACH;
        // Inside melee reach (reachDist at most 3.3) nothing else is checked, not even arrows.
        if (reach) return null;
        // The longest usable range decides: with magic on (special 10) and a ranged weapon (ranged
        // 16), max is 16. A range counts as 0 when its mode is off.
        double max = Math.max(s.magicOn() ? s.special : 0, s.rangedWeapon() ? s.ranged : 0);
        if (max <= 0) return "Не дотягиваетесь";
        // SLACK allows a small overshoot: with max 16, a distance of 16.2 passes and 16.4 is
        // refused.
        if (dist > max + SLACK) return "Слишком далеко: "
                + FightDraw.fmtBl(dist) + " из " + FightDraw.fmtBl(max) + " бл";
        if (!mc.field_1724.method_6057(t)) return "Цель не видно";
        // Arrows matter only when magic is off; with magic on, the shot is taken as a spell.
        if (!s.magicOn() && s.noArrows()) return NO_ARROWS;
        return null;
    }

    /** Почему бросок или выстрел не пройдёт, или null; {@code bow} — стрельба из лука. */
    static String rangedWhy(UUID target, boolean bow) {
        class_310 mc = class_310.method_1551();
        FightState.State s = FightState.state;
        var t = player(target);
        if (s == null || mc.field_1724 == null || t == null) return null;
        double dist = mc.field_1724.method_19538().method_1022(t.method_19538());
        // Из лука вплотную не стреляют.
        if (bow && FightTactical.reachDist(mc.field_1724, t) <= 3.0)
            return "Вплотную — не выстрелить";
        // A ranged value of 0 or less disables the distance check. With ranged 20, distance 20.25
        // passes and 20.4 is refused.
        if (s.ranged > 0 && dist > s.ranged + SLACK)
            return "Слишком далеко: " + FightDraw.fmtBl(dist) + " из " + FightDraw.fmtBl(s.ranged) + " бл";
        if (!mc.field_1724.method_6057(t)) return "Цель не видно";
        if (bow && s.noArrows()) return NO_ARROWS;
        return null;
    }

    /** Почему заклинание не достанет одну из целей, или null. Себя не проверяем. */
    static String spellWhy(String id, List<UUID> targets) {
        class_310 mc = class_310.method_1551();
        FightState.State s = FightState.state;
        if (s == null || mc.field_1724 == null) return null;
        // The spell counts as a dragon tail only if the state lists a spell with this id and kind
        // SK_DRAGON_TAIL.
        boolean tail = s.spells.stream().anyMatch(sp -> sp.id().equals(id) && sp.kind() == FightState.SK_DRAGON_TAIL);
        // A tail uses melee range; other spells use spellRange when positive, else the larger of
        // special and 14. With spellRange 0 and special 9, range is 14.
        double range = tail ? s.melee : s.spellRange > 0 ? s.spellRange : Math.max(s.special, 14);
        for (UUID u : targets) {
            // The caster and players not loaded in the world are skipped. The first target that
            // fails returns its message.
            if (u.equals(mc.field_1724.method_5667())) continue;
            var t = player(u);
            if (t == null) continue;
            // A tail measures by reachDist, like a melee hit; other spells use the plain distance
            // between positions.
            double dist = tail ? FightTactical.reachDist(mc.field_1724, t)
                    : mc.field_1724.method_19538().method_1022(t.method_19538());
            if (dist > range + SLACK) return FightHud.name(s, u)
                    + " — дальше " + FightDraw.fmtBl(range) + " бл";
            if (!mc.field_1724.method_6057(t)) return FightHud.name(s, u) + " — не видно";
        }
        return null;
    }

    public static void typing(boolean on) { send(26, out -> out.writeByte(on ? 1 : 0)); }

    public static void throwAt(UUID target) {
        var c = FightThrowPanel.chosen;
        // The choice is cleared before the gate, so each selection serves one throw.
        FightThrowPanel.chosen = null;
        // The check is made without the bow rules, so the close-range and arrow refusals never
        // apply here.
        String why = rangedWhy(target, false);
        // Без выбранного предмета — обычный бросок.
        if (c == null) {
            FightRp.gate(FightRp.Act.THROW, targetName(target), why,
                    () -> send(27, out -> uuid(out, target)));
            return;
        }
        // Выбранный предмет: kind 1 — по слоту, иначе по позиции с подключом.
        String lbl = c.name() + " — " + targetName(target);
        FightRp.gateThrow(c.stack(), lbl, why,
                () -> send(31, out -> {
                    out.writeByte(c.kind());
                    if (c.kind() == FightThrowPanel.SLOT) out.writeByte(c.slot());
                    else { out.writeLong(c.pos()); out.writeInt(c.subKey()); }
                    uuid(out, target);
                }));
    }
    public static void requestThrowables() { send(30, null); }

    /** Правка: без цели шлётся нулевой UUID, без текста — пустая строка. */
    public static void edit(int op, UUID target, int arg, String text) {
        send(28, out -> {
            out.writeByte(op);
            uuid(out, target == null ? new UUID(0, 0) : target);
            out.writeInt(arg);
            // writeUTF writes a two-byte length and then modified UTF-8. Text over 65535 encoded
            // bytes throws, and send drops the packet.
            out.writeUTF(text == null ? "" : text);
        });
    }
    public static void react(boolean special) { send(8, out -> out.writeByte(special ? 1 : 0)); }
    public static void pass() { send(20, null); }

    public static void escape(boolean special) {
        // Escape and heal use the gate without a target label or refusal reason.
        FightRp.gate(FightRp.Act.ESCAPE, null, () -> send(9, out -> out.writeByte(special ? 1 : 0)));
    }
    public static void skip() { send(10, null); }
    public static void heal() { FightRp.gate(FightRp.Act.HEAL, null, () -> send(11, null)); }
    public static void magic() { send(12, null); }
    public static void ready() { send(13, null); }
    public static void kick(UUID target) { send(14, out -> uuid(out, target)); }

    public static void propose(int kind) { send(15, out -> out.writeByte(kind)); }
    public static void vote(boolean yes) { send(16, out -> out.writeByte(yes ? 1 : 0)); }
    public static void abort() { send(17, null); }

    public static void spell(String id, String name) {
        // Both strings use writeUTF, so each carries its own length prefix.
        send(18, out -> { out.writeUTF(id); out.writeUTF(name); });
    }

    public static void noDefend() { send(23, null); }

    public static void advantage(UUID target, int mask, boolean special,
                                  int value, boolean costTurn, int dur) {
        send(24, out -> {
            uuid(out, target);
            out.writeByte(mask);
            out.writeByte(special ? 1 : 0);
            out.writeByte(value);
            out.writeByte(costTurn ? 1 : 0);
            // Each value goes out as one byte; writeByte keeps only the low 8 bits, so values
            // outside -128..127 wrap.
            out.writeByte(dur);
        });
    }

    public static void dash() {
        send(21, null);
    }

    public static void retreat() {
        send(32, null);
    }

    public static void distance(boolean on) {
        send(33, out -> out.writeByte(on ? 1 : 0));
    }

    /** Поза портрета: масштаб ×50, подъём ×100, углы в градусах. */
    public static void pose(float turn, float zoom, float lift, float tilt) {
        send(22, out -> {
            // Each value is rounded to a signed byte. Zoom 1.25 becomes 62.5, which rounds to 63;
            // the FightPortrait limits (turn 60, zoom 90, lift 35, tilt 25 after scaling) all fit.
            out.writeByte(Math.round(turn));
            out.writeByte(Math.round(zoom * 50));
            out.writeByte(Math.round(lift * 100));
            out.writeByte(Math.round(tilt));
        });
    }

    /** Снимок позы 6×6: углы ×1000, смещения ×100; null — снять снимок. */
    public static void snap(float[] s) {
        send(25, out -> {
            // A flag byte of 0 tells the server to drop the snapshot; the return only ends this
            // writer, and the action byte is still sent.
            out.writeByte(s == null ? 0 : 1);
            if (s == null) return;
            for (int i = 0; i < 36; i++) {
                // Within each group of six, the first three values are angles scaled by 1000 and
                // the last three are offsets scaled by 100; 1.5708 becomes 1571. A short holds
                // about ±32.7 radians. An array shorter than 36 throws, and the packet is dropped.
                out.writeShort(Math.round(s[i] * (i % 6 < 3 ? 1000 : 100)));
            }
        });
    }

    /** Приём; для лука сперва проверяется дальность. */
    public static void tech(String id, String label, UUID target) {
        var s = FightState.state;
        var tk = s == null ? null : s.tech(id);
        // The bow check runs only when the state knows this technique and marks it as a bow;
        // otherwise the reason is null.
        String why = tk != null && tk.bow() ? rangedWhy(target, true) : null;
        FightRp.gate(FightRp.Act.TECH, label, why,
                () -> send(29, out -> { out.writeUTF(id); uuid(out, target); }));
    }

    /** Заклинание, не больше 8 целей. */
    public static void castSpell(String id, List<UUID> targets) {
        FightRp.gate(FightRp.Act.SPELL, FightRp.spellLabel(id, targets),
                spellWhy(id, targets), () -> send(19, out -> {
            out.writeUTF(id);
            // Only the first eight targets are written, and the count byte matches: ten targets
            // send 8.
            int n = Math.min(8, targets.size());
            out.writeByte(n);
            for (int i = 0; i < n; i++) uuid(out, targets.get(i));
        }));
    }

    private static String targetName(UUID u) {
        FightState.State s = FightState.state;
        // With no state or no UUID the label is empty.
        return s == null || u == null ? "" : FightHud.name(s, u);
    }

    private static class_1657 player(UUID u) {
        class_310 mc = class_310.method_1551();
        // Looks up the player through method_18470 on field_1687; returns null when field_1687 or
        // the UUID is null.
        return mc.field_1687 == null || u == null ? null : mc.field_1687.method_18470(u);
    }

    /**
     * Lets lambdas call DataOutputStream methods directly, since it may throw IOException.
     */
    interface W { void write(DataOutputStream out) throws IOException; }
}
