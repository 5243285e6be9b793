// Stand-in for Oblik's SenseHud: one plain line while the Sense is on, which takes clicks on it and scrolls.
package com.votive.oblik.sense;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class SenseHud {
    private SenseHud() {}

    static final String TEXT = "Sense";
    static final String NAMES = "Sense names";
    static final int X = 4, Y = 40, H = 9, COLOR = 0xFFE0D0A0;

    /** Whether the last render drew the line (the game calls render once per HUD frame). */
    private static boolean shown;

    public static void render(class_332 context, float tickDelta) {
        shown = SenseClientState.withSense && SenseClientState.senseEnabled;
        if (!shown) return;
        context.method_51433(class_310.method_1551().field_1772, TEXT, X, Y, COLOR, false);
        renderWorldNamesAsHud(context, 0, 0);
    }

    /** A click on the drawn line is taken. */
    public static boolean handleClick(double mouseX, double mouseY, int button) {
        return shown && mouseX >= X && mouseX < X + 6 * TEXT.length() && mouseY >= Y && mouseY < Y + H;
    }

    /** While the line is shown every scroll is taken. */
    public static boolean handleScroll(double delta) {
        return shown;
    }

    private static void renderWorldNamesAsHud(class_332 context, int width, int height) {
        context.method_51433(class_310.method_1551().field_1772, NAMES, X, Y + 12, COLOR, false);
    }
}
