package ignis.fight;

import net.minecraft.class_310;

/**
 * Хотбар в бою: клик, колёсико и клавиши слотов.
 */
final class FightHotbar {
    private FightHotbar() {}

    /** Слот ванильного хотбара под курсором или -1. */
    static int slotAt(class_310 mc, double mx, double my) {
        int w = mc.method_22683().method_4486();
        int h = mc.method_22683().method_4502();
        // Ванильная геометрия: полоса 182×22 по центру у нижнего края.
        int x0 = w / 2 - 91;
        if (mc.field_1724 == null || mc.field_1690.field_1842
                || mx < x0 || mx >= x0 + 182 || my < h - 22 || my >= h) return -1;
        // Slots are 20 px wide after a 1 px border. The last pixel column gives index 9, which is
        // clamped to 8.
        return Math.min(8, (int) ((mx - x0 - 1.0) / 20.0));
    }

    static void select(class_310 mc, int slot) {
        if (mc.field_1724 != null && slot >= 0 && slot < 9) {
            mc.field_1724.method_31548().field_7545 = slot;
        }
    }

    static boolean click(class_310 mc, double mx, double my) {
        int slot = slotAt(mc, mx, my);
        if (slot < 0) return false;
        select(mc, slot);
        return true;
    }

    /** Колёсико листает слоты, только когда курсор над хотбаром. */
    static boolean scroll(class_310 mc, double mx, double my, double vertical) {
        if (vertical == 0.0 || slotAt(mc, mx, my) < 0) return false;
        // Scrolling up (positive) moves to the previous slot, and floorMod wraps it, so slot 0
        // goes to 8.
        select(mc, Math.floorMod(mc.field_1724.method_31548().field_7545 - (int) Math.signum(vertical), 9));
        return true;
    }

    /** Клавиши слотов: в свой ход — команда хода, иначе выбор слота. */
    static boolean key(class_310 mc, int keyCode, int scanCode) {
        for (int i = 0; i < 9; i++) {
            if (!mc.field_1690.field_1852[i].method_1417(keyCode, scanCode)) continue;
            FightState.State s = FightState.state;
            // turnKey takes 1-based numbers.
            if (s != null && s.myTurn()) FightInput.turnKey(mc, i + 1);
            else select(mc, i);
            return true;
        }
        return false;
    }
}
