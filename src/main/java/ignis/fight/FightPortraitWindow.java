/*
 * Draws the portrait pose editor each frame while FightPortrait.editing is set, and turns mouse
 * input into new poses. render lays out four sliders, the snapshot button and the reset and done
 * buttons, and registers click zones through FightHud.hit. A click on a slider row stores its
 * index in drag, and later calls to drag(mx) map the cursor onto that slider's track and write the
 * stepped value with FightPortrait.set. The track positions that drag reads are the ones render
 * stored in tracks on the latest frame, so render has to run before any drag. release ends the
 * drag.
 */
package ignis.fight;

import ignis.fight.anim.FightAnimBridge;

import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Окно настройки своего портрета: ползунки позы, «Сделать снимок», «Как было» и «Готово».
 */
final class FightPortraitWindow {

    private FightPortraitWindow() {
    }

    /** Ползунок: ярлык, диапазон, шаг, геттер поля Pose, форматтер. */
    private record Slider(String label, float min, float max, float step,
                          Function<FightPortrait.Pose, Float> get,
                          Function<Float, String> fmt) {
    }

    /**
     * The array order is the slider index used by drag's switch: 0 turn, 1 zoom, 2 lift, 3 tilt.
     */
    private static final Slider[] SL = {
            new Slider("Поворот", FightPortrait.TURN_MIN, FightPortrait.TURN_MAX, 1f, FightPortrait.Pose::turn, v -> Math.round(v) + "°"),
            new Slider("Крупность", FightPortrait.ZOOM_MIN, FightPortrait.ZOOM_MAX, 0.05f, FightPortrait.Pose::zoom, v -> Math.round(v * 100) + "%"),
            new Slider("Высота", FightPortrait.LIFT_MIN, FightPortrait.LIFT_MAX, 0.035f, FightPortrait.Pose::lift, v -> {
                // Lift is shown as a count of 0.035 steps, so a value of 0.105 reads "+3".
                int n = Math.round(v / 0.035f);
                return (n > 0 ? "+" : "") + n;
            }),
            new Slider("Наклон", FightPortrait.TILT_MIN, FightPortrait.TILT_MAX, 1f, FightPortrait.Pose::tilt, v -> Math.round(v) + "°")
    };

    /**
     * Index into SL of the slider being dragged; -1 means none.
     */
    private static int drag = -1;
    /**
     * Filled by render for each slider; drag reads track left x and width from it to turn cursor x
     * into a fraction.
     */
    private static final int[][] tracks = new int[4][3]; // x, w, y

    static void render(class_332 ctx, class_310 mc, class_327 tr, int sw) {
        // Leaving edit mode also drops any drag in progress, so a later drag call does nothing.
        if (!FightPortrait.editing) {
            drag = -1;
            return;
        }
        // Окно — под очередью, по центру своей карточки (или экрана, если карточки нет).
        final int W = 228;
        final int H = 154;
        // The window is centred on the card's first entry plus half its third entry.
        final int[] myCard = FightQueue.cardOf(mc.field_1724.method_5667());
        final int cx = myCard != null ? myCard[0] + myCard[2] / 2 : sw / 2;
        // Clamps the window to a 6 px screen margin: with sw 300 and cx 20, 20 - 114 = -94 becomes
        // 6.
        final int x = class_3532.method_15340(cx - W / 2, 6, sw - W - 6);
        final int y = FightQueue.bottom + 6;

        FightDraw.panel(ctx, x, y, W, H);
        FightDraw.text(ctx, tr, "Ваш портрет", x + 10, y + 9, 0xFFE0D2C2);
        final String r = "для всех боёв";
        FightDraw.text(ctx, tr, r, x + W - 10 - tr.method_1727(r), y + 9, 0xFF8D7E72);
        FightDraw.rule(ctx, x + 6, x + W - 6, y + 21);

        // Ползунки.
        final FightPortrait.Pose p = FightPortrait.mine;
        final FightPortrait.Pose d = FightPortrait.Pose.DEFAULT;
        for (int i = 0; i < SL.length; i++) {
            Slider s = SL[i];
            int ry = y + 28 + i * 18;
            int sx = x + 10 + 64, w = 108;
            FightDraw.text(ctx, tr, s.label(), x + 10, ry + 4, 0xFFCDBFAE);
            // Position of the current value along the slider range, 0 at min and 1 at max.
            float frac = (s.get().apply(p) - s.min()) / (s.max() - s.min());
            // The track is inset 4 px on each side, so the 8 px knob stays inside the frame at
            // both ends.
            int tx = sx + 4, tw = w - 8;
            int kx = tx + Math.round(frac * tw);
            // Marks where the default pose value sits, drawn as two ticks above and below the
            // track.
            int dx = tx + Math.round((s.get().apply(d) - s.min()) / (s.max() - s.min()) * tw);
            FightDraw.inset(ctx, sx, ry + 4, w, 8);
            FightDraw.fill(ctx, sx + 2, ry + 6, kx - sx - 2, 4, FightDraw.rgba(0xFFE39224, 120));
            FightDraw.fill(ctx, dx, ry + 2, 1, 2, FightDraw.rgba(0xFFE0D2C2, 200));
            FightDraw.fill(ctx, dx, ry + 12, 1, 2, FightDraw.rgba(0xFFE0D2C2, 200));
            // The knob stays highlighted while it is dragged, even after the cursor leaves it.
            boolean hov = FightHud.hover(kx - 4, ry, 8, 16) || drag == i;
            ctx.method_51422(1, 1, 1, 1);
            FightSkin.button(ctx, kx - 4, ry, 8, 16, hov ? 1 : 0);
            String val = s.fmt().apply(s.get().apply(p));
            FightDraw.text(ctx, tr, val, x + W - 10 - tr.method_1727(val), ry + 4, 0xFFF4EBDD);
            tracks[i][0] = tx;
            tracks[i][1] = tw;
            tracks[i][2] = ry;
            final int idx = i;
            // The click zone covers the whole 108 px row, yet a click only starts the drag; the
            // value changes on the next drag call.
            FightHud.hit("sl_" + i, sx, ry, w, 16, () -> drag = idx);
        }

        // Снимок: можно сделать, пока играет эмоция; иначе кнопка неактивна.
        int sy = y + 28 + SL.length * 18 + 4;
        // Snapshot button: removes an existing snapshot, or takes one while an emote plays, or
        // otherwise draws disabled in state 2 with no click zone.
        final boolean has = FightPortrait.mySnap != null;
        final boolean playing = FightAnimBridge.anyActive(mc.field_1724);
        String sl = has ? "Убрать снимок" : "Сделать снимок";
        int snapW = tr.method_1727(sl) + 16;
        if (has) {
            button(ctx, tr, sl, x + 10, sy, snapW, false, FightPortrait::clearSnap);
        } else if (playing) {
            // Only raises FightPortrait.capturing; while it is true the status line reads
            // "снимаю…".
            button(ctx, tr, sl, x + 10, sy, snapW, true, () -> FightPortrait.capturing = true);
        } else {
            FightSkin.button(ctx, x + 10, sy, snapW, 16, 2);
            FightDraw.textK(ctx, tr, sl, x + 10 + 8, sy + 4, FightSkin.buttonText(2), 1f, true);
        }
        // Состояние снимка справа от кнопки, обрезанное по ширине окна.
        String st = FightPortrait.capturing ? "снимаю…" : has ? "снимок готов"
                : playing ? "эмоция играет" : "включите эмоцию";
        // The status text is cut to the width left beside the button: W - snapW - 28.
        FightDraw.text(ctx, tr, tr.method_27523(st, W - snapW - 28),
                x + 10 + snapW + 8, sy + 4, has ? 0xFFF0B45E : 0xFF8D7E72);

        // Сброс — первым, «Готово» — вторым.
        int by = sy + 18 + 4;
        // Two equal buttons with 4 px between them: (228 - 24) / 2 = 102 px each.
        int bw = (W - 20 - 4) / 2;
        button(ctx, tr, "Как было", x + 10, by, bw, false,
                () -> FightPortrait.set(FightPortrait.Pose.DEFAULT));
        button(ctx, tr, "Готово", x + 10 + bw + 4, by, bw, true, () -> {
            // Closes the screen only when the current screen is FightPortraitScreen.
            if (mc.field_1755 instanceof FightPortraitScreen s) s.method_25419();
        });
    }

    private static void button(class_332 ctx, class_327 tr, String label, int x, int y, int w,
                               boolean primary, Runnable run) {
        boolean hov = FightHud.hover(x, y, w, 16);
        // Primary buttons use skin states 3 and 4, the others 0 and 1, the hovered one being the
        // higher.
        int st = primary ? (hov ? 4 : 3) : (hov ? 1 : 0);
        FightSkin.button(ctx, x, y, w, 16, st);
        FightDraw.textK(ctx, tr, label, x + (w - tr.method_1727(label)) / 2f, y + 4,
                FightSkin.buttonText(st), 1f, true);
        // The label is part of the click zone id, so two buttons with the same label share one id.
        FightHud.hit("pw_" + label, x, y, w, 16, run);
    }

    /** Перетаскивание ползунка. true — событие поймано. */
    static boolean drag(double mx) {
        // With no drag active the event is reported as not caught.
        if (drag < 0) return false;
        Slider s = SL[drag];
        // Math.max(1, ...) keeps a zero-width track from dividing by zero, and the fraction is
        // clamped to 0..1.
        float frac = (float) class_3532.method_15350((mx - tracks[drag][0]) / Math.max(1, tracks[drag][1]), 0.0, 1.0);
        float v = s.min() + frac * (s.max() - s.min());
        // Snaps to the slider step: with zoom step 0.05, 1.23 gives round(24.6) = 25 steps, that
        // is 1.25.
        v = Math.round(v / s.step()) * s.step();
        FightPortrait.Pose p = FightPortrait.mine;
        FightPortrait.Pose pose = switch (drag) {
            case 0 -> new FightPortrait.Pose(v, p.zoom(), p.lift(), p.tilt());
            case 1 -> new FightPortrait.Pose(p.turn(), v, p.lift(), p.tilt());
            case 2 -> new FightPortrait.Pose(p.turn(), p.zoom(), v, p.tilt());
            default -> new FightPortrait.Pose(p.turn(), p.zoom(), p.lift(), v);
        };
        FightPortrait.set(pose);
        return true;
    }

    static void release() {
        drag = -1;
    }
}
