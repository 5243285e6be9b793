package ignis.fight;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_8113;

/**
 * Цвет обводки сущностей во время боя. {@link #color} ничего не шлёт и
 * состояние не меняет.
 */
public final class FightOutline {
    /** Игрок, чей портрет сейчас под курсором. */
    public static UUID portraitHover;

    private FightOutline() {}

    /** Наведён ли курсор на игрока {@code u} — по портрету или в мире. */
    static boolean hovered(UUID u) {
        // Hovering a portrait always counts. Hovering in the world counts only in tactical mode,
        // on your own turn in phase 3, or while reacting to that player.
        if (u == null) return false;
        if (u.equals(portraitHover)) return true;
        FightState.State s = FightState.state;
        return s != null && FightTactical.hoverActor != null
                && u.equals(FightTactical.hoverActor.method_5667()) && FightTactical.active()
                && (s.myTurn() && s.phase == FightState.PH_TURN
                    || s.canReact() && u.equals(s.reactSubject));
    }

    /** Цвет обводки (ARGB) для игрока под курсором. */
    static int hoverColor(UUID u) {
        class_310 mc = class_310.method_1551();
        FightState.State s = FightState.state;
        FightState.Entry e = s == null ? null : s.find(u);
        // Downed players stay grey before every other rule, even while a spell is being aimed.
        if (e != null && e.down()) return 0xFF8D7E72;
        // При наведении заклинания — доступные цели одним цветом, прочие серым.
        if (SpellAim.active())
            return SpellAim.allowed(u) && SpellAim.inReach(u)
                    ? 0xFFB59AE0 : 0xFF8D7E72;
        // Your own player is orange, as is the subject of a kind 1 reaction. Everyone else is red.
        if (mc.field_1724 != null && u.equals(mc.field_1724.method_5667()))
            return 0xFFE39224;
        if (s != null && s.canReact() && s.reactKind == FightState.RK_PROTECT && u.equals(s.reactSubject))
            return 0xFFE39224;
        return 0xFFC8463A;
    }

    /** Цвет обводки сущности (RGB) или 0, если обводить не нужно. */
    public static int color(class_1297 e) {
        // Returns 0 for "no outline", so pure black cannot be used as an outline colour.
        FightState.State s = FightState.state;
        if (s == null || !s.started()) return 0;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        // Не-игрок: подсвечиваем только предмет под курсором.
        if (!(e instanceof class_1657 p)) {
            class_1297 it = FightTactical.hoverItem;
            // Only a class_8113.class_8122 entity close to the hovered item is lit; every other
            // non-player gets no outline.
            if (it != null && e instanceof class_8113.class_8122
                    && e.method_5858(it) < 0.36)
                return rgb(0xFFE39224);
            return 0;
        }
        UUID u = p.method_5667();

        FightState.Entry en = s.find(u);
        // Downed players are never outlined, even as spell targets.
        if (en != null && en.down()) return 0;

        if (SpellAim.active() && SpellAim.targets.contains(u))
            return rgb(0xFFB59AE0);

        // Себя обводим только при наведении на свой портрет или когда активный боец заслонён.
        if (e == mc.field_1724 && !u.equals(portraitHover)
                && (en == null || !en.active() || !FightTactical.occluded.contains(u)))
            return 0;

        if (hovered(u)) return rgb(hoverColor(u));
        // Without a fight entry, only hover can outline a player. Below this, rules apply in
        // priority order: throw area, reaction, foe, occlusion.
        if (en == null) return 0;

        if (FightThrowArea.hits(u)) return rgb(0xFFC8463A);

        if (s.canReact() && u.equals(s.reactSubject))
            return rgb(s.reactKind == FightState.RK_PROTECT ? 0xFFE39224 : 0xFFC8463A);

        if (u.equals(FightTacticalHud.foe()))
            return rgb(0xFFC8463A);
        if (FightTactical.active() && FightTactical.occluded.contains(u))
            return rgb(en.active() ? 0xFFE39224 : 0xFF8D7E72);
        return 0;
    }

    /** ARGB → RGB без альфы. */
    private static int rgb(int argb) { return argb & 0xFFFFFF; }
}
