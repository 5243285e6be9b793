/*
 * Shows the end-of-fight result as a full screen overlay. Each call to tick polls
 * FightState.lastEnd, and when that reference changes it stores the new end, marks the panel open
 * and schedules it for DELAY ms after the end's own timestamp. Once that time has passed, tick
 * opens an EndScreen, but only over no screen or over a tactical or watch fight screen. EndScreen
 * renders through draw, which stores the close button's rectangle in static fields that the click
 * handler hit-tests, so clicks only land after at least one draw. Clearing open from anywhere
 * makes the screen close itself on its next tick.
 */
package ignis.fight;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/** Панель итога боя: появляется с задержкой после конца боя, закрывается кнопкой или клавишей. */
public final class FightEndPanel {
    private FightEndPanel() {}

    /**
     * Milliseconds added to the end's timestamp before the result may appear.
     */
    private static final long DELAY = 1100;
    /**
     * Last end seen by tick, compared by reference, so any new End object restarts the delay.
     */
    private static FightState.End end;
    private static long showAt;
    private static boolean open;
    /**
     * Close button rectangle in UI units, written by draw and read by the click handler; it stays
     * zero until the first draw.
     */
    private static int bx, by, bw, bh;

    public static boolean isOpen() { return open; }
    /**
     * True only while open and after the delay has elapsed.
     */
    static boolean shown() { return open && System.currentTimeMillis() >= showAt; }

    static void reset() { open = false; end = null; }

    static void close() {
        open = false;
        class_310 mc = class_310.method_1551();
        // Only dismisses the current screen if it is an EndScreen, so any other screen stays up.
        if (mc.field_1755 instanceof EndScreen) mc.method_1507(null);
    }

    static void tick(class_310 mc) {
        FightState.End e = FightState.lastEnd;
        if (e != end) {
            // A cleared end closes the panel and forgets the stored end, so a later end counts as
            // new.
            if (e == null) { close(); end = null; return; }
            end = e;
            open = true;
            showAt = e.at() + DELAY;
        }
        if (!open || mc.field_1724 == null) return;
        // экран итога открываем только после задержки и только поверх пустого или боевого экрана
        if (System.currentTimeMillis() < showAt) return;
        class_437 cur = mc.field_1755;
        // Under any other screen the panel stays pending, and tick retries on each call until one
        // of these screens is current.
        if (cur == null || cur instanceof FightTacticalScreen || cur instanceof FightWatchScreen)
            mc.method_1507(new EndScreen());
    }

    private static String title(FightState.End e) {
        return switch (e.outcome()) {
            case FightState.END_WIN -> "Победа";
            case FightState.END_DOWN -> "Поражение";
            case FightState.END_FLED -> "Вы сбежали из боя";
            case FightState.END_JUDGE -> "Бой окончен ведущим";
            case FightState.END_PEACE -> "Мир";
            // Unknown outcomes use the title sent with the end, with a generic line when it is
            // null or blank.
            default -> e.title() == null || e.title().isBlank() ? "Бой окончен" : e.title();
        };
    }

    /** Для известных исходов своя подпись, иначе присланная сервером с точкой в конце. */
    private static String sub(FightState.End e) {
        String own = switch (e.outcome()) {
            case FightState.END_WIN -> "Противники повержены.";
            case FightState.END_DOWN -> "Ваш персонаж повержен.";
            case FightState.END_FLED -> "Побег удался: бой для вас окончен.";
            case FightState.END_PEACE -> "Бой закончен по согласию.";
            default -> null;
        };
        if (own != null) return own;
        // For example, a sub of " left the field " becomes "left the field."; an empty sub gives
        // an empty string, which hides the subtitle row in draw, except that END_JUDGE gets its
        // own default line.
        String s = e.sub() == null ? "" : e.sub().strip();
        if (!s.isEmpty() && !s.endsWith(".")) s = s + ".";
        return s.isEmpty() && e.outcome() == FightState.END_JUDGE ? "Ведущий закончил бой." : s;
    }

    private static void draw(class_332 ctx, class_310 mc, long now) {
        FightState.End e = end;
        if (e == null) return;
        class_327 tr = mc.field_1772;
        int sw = FightUi.width(mc), sh = FightUi.height(mc);

        // Fade-in over the first 300 ms after showAt: k runs from 0 to 1 and drives both the
        // backdrop alpha, up to 0x80, and the panel alpha.
        float k = FightDraw.smoothstep(Math.min(1f, (now - showAt) / 300f));
        ctx.method_25294(0, 0, sw, sh, ((int) (0x80 * k) << 24) | 0x080604);

        String t = title(e), s = sub(e), b = "Закрыть";
        // The title is drawn at scale 2, so its measured width less one is doubled.
        int tw = (tr.method_1727(t) - 1) * 2;
        // For example, a title measuring 41 gives tw 80; with a 150 wide subtitle W is 150 + 64 =
        // 214.
        int W = Math.max(Math.max(tw, tr.method_1727(s)), 120) + 64;
        // The panel is shorter when there is no subtitle row.
        int H = s.isEmpty() ? 78 : 92;
        int x = (sw - W) / 2, y = (sh - H) / 2;

        FightDraw.alpha = k;
        FightDraw.panel(ctx, x, y, W, H);
        FightDraw.outlined(ctx, tr, t, x + (W - tw) / 2, y + 12, e.outcome() == FightState.END_DOWN ? 0xFFE0D2C2 : 0xFFF0B45E, 2f);
        if (!s.isEmpty())
            FightDraw.text(ctx, tr, s, x + (W - tr.method_1727(s)) / 2, y + 38, 0xFFCDBFAE);

        bw = tr.method_1727(b) + 28;
        bh = 22;
        bx = x + (W - bw) / 2;
        by = y + H - 30;
        boolean hov = FightHud.hover(bx, by, bw, bh);
        // Skin state 4 when hovered, 3 otherwise; the same state picks the text color.
        int st = hov ? 4 : 3;
        // Tints the button sprite with the fade alpha, then resets the tint so later drawing is
        // not faded.
        ctx.method_51422(1, 1, 1, k);
        FightSkin.button(ctx, bx, by, bw, bh, st);
        ctx.method_51422(1, 1, 1, 1);
        FightDraw.textK(ctx, tr, b, bx + 14, by + 7, FightSkin.buttonText(st), 1, true);
        // Restores the shared alpha for whatever draws next.
        FightDraw.alpha = 1;
    }

    static final class EndScreen extends class_437 {
        EndScreen() { super(class_2561.method_43470("Итог боя")); }

        @Override public boolean method_25421() { return false; }
        @Override protected void method_57734(float delta) {}
        /**
         * No default background is drawn; draw paints its own dimmed backdrop.
         */
        @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

        @Override
        public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
            // Hover input comes from FightHud's watch mode while FightDemo.ON is set, otherwise
            // from the real cursor.
            if (FightDemo.ON) FightHud.watchOn();
            else FightHud.mouse(mouseX, mouseY);
            float k = FightUi.scale(field_22787);
            // Pushes the matrix, lifts it to z 300 and scales by the UI factor, so draw works in
            // UI units, the same units the click handler converts to.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, 300);
            ctx.method_51448().method_22905(k, k, 1);
            // The finally block pops the matrix even if draw throws, keeping the stack balanced.
            try { FightEndPanel.draw(ctx, field_22787, System.currentTimeMillis()); }
            finally { ctx.method_51448().method_22909(); }
        }

        @Override
        public void method_25393() {
            // close() from elsewhere only clears open; the screen closes itself here on its next
            // tick.
            if (!open) method_25419();
        }

        @Override
        public void method_25432() {
            FightHud.mouseOff();
            // Clearing open on removal keeps tick from reopening the screen for the same end.
            open = false;
        }

        @Override
        public boolean method_25402(double mx, double my, int btn) {
            double ux = FightUi.toUi(field_22787, mx), uy = FightUi.toUi(field_22787, my);
            // Window coordinates are converted to UI units and tested against the rectangle from
            // the last draw; only the left button counts.
            if (btn == 0 && ux >= bx && ux < bx + bw && uy >= by && uy < by + bh) {
                FightSounds.now("tick", 1.4f, 0.25f);
                FightEndPanel.close();
            }
            // Every click is consumed, whether or not it hit the button.
            return true;
        }

        @Override
        public boolean method_25404(int key, int scan, int mods) {
            if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { FightEndPanel.close(); return true; }
            // Other keys go to FightScreens.passKey first, as a press; if it declines them, the
            // default handling runs.
            if (FightScreens.passKey(field_22787, key, scan, true)) return true;
            return super.method_25404(key, scan, mods);
        }

        @Override
        public boolean method_16803(int key, int scan, int mods) {
            // Key releases take the same route, flagged as a release.
            if (FightScreens.passKey(field_22787, key, scan, false)) return true;
            return super.method_16803(key, scan, mods);
        }

        @Override public boolean method_25422() { return false; }
    }
}
