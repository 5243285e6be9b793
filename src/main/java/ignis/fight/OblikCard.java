package ignis.fight;

import com.votive.oblik.api.PlayerCardActions;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Действия боя в карточке игрока Oblik: вызвать, принять вызов, вступить в бой или очередь,
 * убрать из боя, править бой. Строки строятся по текущему {@link FightState}.
 */
public final class OblikCard implements PlayerCardActions.Provider {

    @Override
    public List<PlayerCardActions.Action> actions(class_742 target) {
        // The checks run in this order: your own gathering or fight, then an invite from the
        // target, then a fight nearby, then a plain challenge.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return List.of();
        UUID id = target.method_5667();
        // The same challenge request serves to call, to accept an invite and to join.
        Runnable call = () -> FightNet.challenge(id);
        // своя сборка: ведущий может убрать участника, остальным — только позвать
        FightState.State st = FightState.state;
        if (st != null) {
            if (st.find(id) != null) {
                // For someone already in your fight, only the leader sees a row, and its label
                // depends on whether the fight has started.
                if (!st.amLeader()) return List.of();
                return List.of(row(st.started() ? "Убрать из боя" : "Убрать из сбора", "ведущий",
                        ROSE, false, () -> FightNet.kick(id)));
            }
            // в идущем бою позвать нельзя
            if (st.started()) return List.of();
            return List.of(row("Позвать в бой", "в сбор", BRN, false, call));
        }
        // вызов от этого игрока — принять
        FightState.Invite inv = FightState.invite;
        if (inv != null && id.equals(inv.from)) {
            return List.of(row("Принять вызов", FightHud.secs(inv.leftMs()), MOSS, false, call));
        }
        // игрок в бою поблизости — вступить, если нет запрета
        FightState.Nearby n = FightState.nearby;
        if (n != null && n.contains(id)) {
            // A block of 0 means joining is allowed. Any other code keeps the row visible but
            // disabled and faint, with the reason as its hint.
            boolean ok = n.block == 0;
            String why = switch (n.block) {
                case 1 -> "не оправились";
                case 2 -> "сбежали";
                case 3 -> "ближе";
                case 4 -> "не вернуться";
                default -> n.lobby ? "сбор" : "идёт бой";
            };
            PlayerCardActions.Action join = row(
                    n.lobby ? "Вступить в очередь" : "Вступить в бой", why,
                    ok ? BRN : FAINT, !ok, call);
            // модерация: правка идущего боя по его id
            if (!n.lobby && n.canEdit) {
                // The fight id is copied out so the action uses the value seen when the card was
                // built.
                int fid = n.fightId;
                return List.of(join, row("Править бой", "модерация", BRN, false,
                        () -> FightNet.edit(0, null, fid, "")));
            }
            return List.of(join);
        }
        return List.of(row("Позвать в бой", "вызов", BRN, false, call));
    }

    private static PlayerCardActions.Action row(String label, String hint, int color, boolean off, Runnable run) {
        return new PlayerCardActions.Action(FightHud.ICON, label, hint, color, off, run);
    }

    private static final int BRN = 0xFFD4AA70;
    private static final int MOSS = 0xFF6AAA40;
    private static final int ROSE = 0xFFC06060;
    private static final int FAINT = 0xFF8A7A60;
}
