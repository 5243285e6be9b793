package ignis.fight;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Ездовые участников боя: ключ ездового, его хитбокс, владелец и точка прицеливания.
 */
public final class FightMounts {
    private FightMounts() {}

    /** Маска, которой uuid всадника превращается в ключ его ездового. */
    private static final long KEY_HI = 0x6B6F6E73_0000F000L;     // "kons"
    private static final long KEY_LO = 0x686F7273L;              // "hors"

    /** Ключ ездового по uuid всадника; та же операция обратна сама себе. */
    public static UUID key(UUID rider) {
        // A null rider gives a null key.
        if (rider == null) {
            return null;
        }
        // XOR with fixed masks is its own inverse: key(key(u)) equals u.
        return new UUID(rider.getMostSignificantBits() ^ KEY_HI,
                rider.getLeastSignificantBits() ^ KEY_LO);
    }

    /**
     * Всадник по ключу ездового, если ключ не сам участник, а его разворот —
     * участник.
     */
    public static UUID riderOf(UUID key) {
        FightState.State s = FightState.state;
        // A uuid that is itself a participant is never read as a mount key, even if its inverse is
        // also a participant.
        if (key == null || s == null || s.find(key) != null) {
            return null;
        }
        UUID r = key(key);
        return s.find(r) != null ? r : null;
    }

    /** То же, что {@link #riderOf(UUID)}, но без ключа возвращает исходный uuid. */
    public static UUID who(UUID u) {
        UUID r = riderOf(u);
        return r != null ? r : u;
    }

    /**
     * Хитбокс ездового участника: объединение его частей, а без них — коробка
     * существа, на котором он сидит.
     */
    public static class_238 box(UUID rider) {
        class_310 mc = class_310.method_1551();
        FightState.State s = FightState.state;
        if (mc.field_1687 == null || s == null) {
            return null;
        }
        class_238 out = null;
        FightState.Ext e = s.ext(rider);
        if (e != null) {
            // Parts the world no longer holds, or that method_31481 flags, are skipped. The union
            // of the rest is returned.
            for (int id : e.mountIds()) {
                class_1297 part = mc.field_1687.method_8469(id);
                if (part != null && !part.method_31481()) {
                    class_238 b = part.method_5829();
                    out = out == null ? b : out.method_991(b);
                }
            }
        }
        if (out == null) {
            class_1657 p = mc.field_1687.method_18470(rider);
            FightState.Entry en = s.find(rider);
            // The fallback uses the ridden entity's box, and only when the entry is marked
            // mounted.
            if (p != null && en != null && en.mounted()
                    && p.method_5854() instanceof class_1309 v) {
                out = v.method_5829();
            }
        }
        // Null when there is no world or state, or when no part or ridden entity was found.
        return out;
    }

    /** Участник-всадник, которому принадлежит задетая сущность. */
    public static UUID owner(class_1297 hit) {
        FightState.State s = FightState.state;
        if (hit == null || s == null) {
            return null;
        }
        // The registry lookup by entity id comes first. The passenger scan runs only if it finds
        // nothing.
        UUID u = s.mountOwner(hit.method_5628());
        if (u != null) {
            return u;
        }
        // Иначе — верхом сидящий участник среди пассажиров.
        for (class_1297 pass : hit.method_5685()) {
            if (pass instanceof class_1657 p) {
                FightState.Entry e = s.find(p.method_5667());
                if (e != null && e.mounted()) {
                    return p.method_5667();
                }
            }
        }
        return null;
    }

    /**
     * Точка прицеливания в ездового: центр его коробки на 0,45 высоты со
     * сдвигом интерполяции всадника.
     */
    public static class_243 body(class_1657 rider, float td) {
        class_238 b = box(rider.method_5667());
        if (b == null) {
            FightState.Entry e = FightState.state == null ? null : FightState.state.find(rider.method_5667());
            // Without a box, a mounted rider aims 0.35 below its interpolated position. Unmounted
            // riders give null.
            return e != null && e.mounted()
                    ? rider.method_30950(td).method_1031(0, -0.35, 0) : null;
        }
        class_243 c = b.method_1005();
        // The rider's interpolation offset is added so the aim point follows the rendered rider,
        // not the tick position.
        class_243 lag = rider.method_30950(td).method_1020(rider.method_19538());
        // Height is taken from the box bottom. For example, a minimum Y of 64 with a height of 2
        // gives 64.9.
        return new class_243(c.field_1352, b.field_1322 + b.method_17940() * 0.45, c.field_1350)
                .method_1019(lag);
    }
}
