package ignis.fight;

import net.minecraft.class_310;

/** Пиксельная сетка UI, считается по разрешению окна. */
public final class FightUi {
    private FightUi() {}

    /** Сторона одного пикселя UI в пикселях окна: чётная, не меньше 2. */
    public static int pixels(class_310 mc) {
        int fbH = mc.method_22683().method_4506();
        // Framebuffer height divided by 990 and rounded, then doubled. For example, 1080 gives 2
        // and 2160 gives 4.
        return Math.max(2, 2 * Math.round(fbH / 990f));
    }

    /** Во сколько раз пиксель UI крупнее пикселя GUI. */
    public static float scale(class_310 mc) {
        double gs = mc.method_22683().method_4495();
        // A non-positive GUI scale falls back to 1.
        return gs <= 0 ? 1f : (float)(pixels(mc) / gs);
    }

    /** Ширина экрана в пикселях UI — не зависит от GUI Scale. */
    public static int width(class_310 mc) {
        // Integer division drops any partial UI pixel at the edge.
        return mc.method_22683().method_4489() / pixels(mc);
    }

    public static int height(class_310 mc) {
        return mc.method_22683().method_4506() / pixels(mc);
    }

    /** Из координат GUI в координаты UI. */
    public static double toUi(class_310 mc, double gui) {
        return gui / scale(mc);
    }
}
