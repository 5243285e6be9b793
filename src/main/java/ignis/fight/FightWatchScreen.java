package ignis.fight;

import net.minecraft.class_2561;
import net.minecraft.class_315;
import net.minecraft.class_332;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_490;
import org.lwjgl.glfw.GLFW;

/**
 * Экран наблюдения за боем: мир не на паузе, фон не рисуется, мышь получает HUD боя.
 * В режиме курсора экран живёт, пока зажата клавиша курсора и есть что нажимать;
 * без него ПКМ с протяжкой вращает камеру, а колесо приближает её.
 */
public final class FightWatchScreen extends class_437 {

    /**
     * True while the cursor key is held. The screen closes on key release or when nothing is
     * clickable, and a right-button press passes the reaction at once. False means a right drag
     * orbits the camera, a right click passes the reaction on release, and the wheel zooms.
     */
    private final boolean cursorMode;

    /** ПКМ: нажатие без протяжки — реакция, протяжка — вращение камеры. */
    private boolean rmbDown;
    private boolean rmbDrag;
    private double rmbX;
    private double rmbY;

    public FightWatchScreen(boolean cursorMode) {
        super(class_2561.method_43470("Бой"));
        this.cursorMode = cursorMode;
    }

    @Override
    public boolean method_25421() {
        return false; // мир не ставится на паузу
    }

    @Override
    protected void method_57734(float delta) {
        // без размытия
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // фон не рисуем
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // In demo mode the HUD is told to stay in watch state and does not track the mouse.
        if (FightDemo.ON) {
            FightHud.watchOn();
        } else {
            FightHud.mouse(mx, my);
        }
        FightScreens.renderChatHover(field_22787, ctx, mx, my);
    }

    @Override
    public void method_25393() {
        if (cursorMode) {
            // камера ушла в наблюдение — переключаемся на обычный экран наблюдения
            if (FightCamera.wantsWatch()) {
                // The screen is replaced rather than closed, so watching goes on without the
                // cursor key held.
                field_22787.method_1507(new FightWatchScreen(false));
                return;
            }
            // клавишу курсора отпустили или нажимать больше нечего — закрываемся
            if (!FightInput.cursorHeld(field_22787) || !FightHud.hasClickable()) {
                method_25419();
            }
        } else if (!FightCamera.wantsWatch()) {
            method_25419();
        }
    }

    @Override
    public void method_25432() {
        // Every way this screen goes away passes through here, so the HUD mouse is always
        // released.
        FightHud.mouseOff();
    }

    /** ЛКМ: панели HUD, затем чат, затем полоса предметов. */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0) {
            if (FightHud.click(mx, my)) return true;
            if (FightScreens.clickChat(field_22787, this, mx, my)) return true;
            if (FightHotbar.click(field_22787, mx, my)) return true;
            return false;
        }
        if (button == 1) {
            // In cursor mode the reaction passes on press, because the release handler skips
            // cursor mode. The press position is still recorded.
            if (cursorMode) FightInput.passReaction();
            rmbDown = true;
            rmbDrag = false;
            rmbX = mx;
            rmbY = my;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (button == 1) {
            // The reaction passes only if the pointer never got more than 3 points from the press
            // position. After a drag the release only ends the gesture.
            if (!cursorMode && rmbDown && !rmbDrag) FightInput.passReaction(); // щелчок без протяжки
            rmbDown = false;
            return true;
        }
        return super.method_25406(mx, my, button);
    }

    /** Протяжка ПКМ больше 3 точек — уже не щелчок. */
    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (button == 1 && !cursorMode) {
            // The distance is measured from the press point, not per event. Once set, the drag
            // flag stays true until the next press.
            if (Math.hypot(mx - rmbX, my - rmbY) > 3) rmbDrag = true;
            FightCamera.orbit(dx, dy);
            return true;
        }
        return false;
    }

    /** Колесо: сначала полоса предметов, иначе дальность камеры. */
    @Override
    public boolean method_25401(double mx, double my, double hs, double vs) {
        // The hotbar gets the wheel first even in cursor mode. In cursor mode any other scroll is
        // left unhandled.
        if (FightHotbar.scroll(field_22787, mx, my, vs)) return true;
        return !cursorMode && FightCamera.zoom(vs);
    }

    @Override
    public boolean method_16803(int key, int code, int mods) {
        // отпустили клавишу курсора — режим курсора закрывается
        if (cursorMode && FightInput.CURSOR.method_1417(key, code)) {
            method_25419();
            return true;
        }
        if (FightScreens.passKey(field_22787, key, code, false)) return true;
        return super.method_16803(key, code, mods);
    }

    @Override
    public boolean method_25404(int key, int code, int mods) {
        class_315 opts = field_22787.field_1690;
        if (key == GLFW.GLFW_KEY_ESCAPE) { // Esc: режим курсора закрывается, иначе — меню игры
            if (cursorMode) {
                method_25419();
            } else {
                // Outside cursor mode, Esc opens the game menu instead of returning to the world.
                field_22787.method_1507(new class_433(true));
            }
            return true;
        }
        if (opts.field_1890.method_1417(key, code)) {
            field_22787.method_18858(() -> FightScreens.openChat(field_22787, ""));
            return true;
        }
        if (opts.field_1845.method_1417(key, code)) {
            field_22787.method_18858(() -> FightScreens.openChat(field_22787, "/"));
            return true;
        }
        // The inventory opens only when a player exists. Otherwise the key falls through to the
        // later handlers.
        if (opts.field_1822.method_1417(key, code) && field_22787.field_1724 != null) {
            field_22787.method_1507(new class_490(field_22787.field_1724));
            return true;
        }
        // эта клавиша поглощается
        if (opts.field_1824.method_1417(key, code)) return true;
        if (FightHotbar.key(field_22787, key, code)) return true;
        if (FightScreens.passKey(field_22787, key, code, true)) return true;
        return super.method_25404(key, code, mods);
    }

    /**
     * Esc is handled in the key handler above, so the default close on Esc stays off.
     */
    @Override
    public boolean method_25422() {
        return false;
    }
}
