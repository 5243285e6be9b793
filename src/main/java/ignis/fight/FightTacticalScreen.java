/*
 * A screen that draws nothing of its own and routes mouse and keyboard input to the fight panels
 * and FightTactical while tactical mode stays active. Left clicks go first to the HUD, chat and
 * hotbar. The right button is recorded on press and resolved on release as either a click or a
 * camera drag, using the four rmb fields. The wheel goes to the queue, bar and hotbar before
 * zooming, and keys run through a fixed priority chain. Each tick closes the screen once
 * FightTactical.active() is false, and closing resets the shared cursor fields to -1.
 */
package ignis.fight;

import net.minecraft.class_2561;
import net.minecraft.class_315;
import net.minecraft.class_332;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_490;
import org.lwjgl.glfw.GLFW;

/**
 * Экран тактического режима боя: ловит мышь и клавиши, пока режим активен.
 */
public final class FightTacticalScreen extends class_437 {

    /** Состояние ПКМ: короткий щелчок — действие, перетаскивание — поворот камеры. */
    private boolean rmbDown;
    /**
     * Becomes true once the pointer moves more than 3 pixels from the press point stored in rmbX
     * and rmbY.
     */
    private boolean rmbDrag;
    private double rmbX;
    private double rmbY;

    public FightTacticalScreen() {
        super(class_2561.method_43470("Бой"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** Без размытия фона. */
    @Override
    protected void method_57734(float delta) {
    }

    /** Фон не рисуется. */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // While FightDemo holds the mouse, the cursor fields keep their last values.
        if (FightDemo.holdMouse()) {
            return;
        }
        FightHud.mouse(mouseX, mouseY);
        // FightTactical gets the coordinates FightHud stored after mouse(), not the raw arguments.
        FightTactical.mx = FightHud.mouseX;
        FightTactical.my = FightHud.mouseY;
        FightScreens.renderChatHover(field_22787, ctx, mouseX, mouseY);
    }

    @Override
    public void method_25393() {
        // Режим выключен — экран закрывается.
        if (!FightTactical.active()) {
            method_25419();
        }
    }

    @Override
    public void method_25432() {
        // -1 on both axes tells FightTactical that there is no cursor position.
        FightHud.mouseOff();
        FightTactical.my = -1;
        FightTactical.mx = -1;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The handlers are tried in order and the first to return true consumes the click; a left
        // click that none of them takes falls through to FightTactical.click with button 0.
        if (button == 0
                && (FightHud.click(mx, my) || FightScreens.clickChat(field_22787, this, mx, my)
                        || FightHotbar.click(field_22787, mx, my))) {
            return true;
        }
        if (button == 1) {
            // Решение — щелчок или поворот — принимается при отпускании.
            rmbDown = true;
            rmbDrag = false;
            rmbX = mx;
            rmbY = my;
            return true;
        }
        if (button == 2) {
            // СКМ только вращает камеру.
            return true;
        }
        // Reached by left clicks that no panel took and by buttons other than 1 and 2.
        return FightTactical.click(field_22787, button);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (button == 1) {
            // ПКМ отпущена без перетаскивания — это щелчок.
            if (rmbDown && !rmbDrag) {
                FightTactical.click(field_22787, 1);
            }
            rmbDown = false;
        }
        // Every release is reported as handled.
        return true;
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // СКМ и ПКМ, сдвинутая дальше чем на 3 пикселя, поворачивают камеру.
        if (button != 2 && button != 1) {
            return false;
        }
        // A press at (100, 100) dragged to (102, 102) moves about 2.83 pixels and does not rotate;
        // at (103, 102) it moves about 3.6, and dragging then stays on until the next press.
        if (button == 1 && Math.hypot(mx - rmbX, my - rmbY) > 3) {
            rmbDrag = true;
        }
        if (button == 2 || rmbDrag) {
            // Only the horizontal delta turns the camera.
            FightTactical.rotate(dx);
        }
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // Колесо сначала достаётся панелям, иначе меняет масштаб.
        double ux = FightUi.toUi(field_22787, mx);
        double uy = FightUi.toUi(field_22787, my);
        if (FightQueue.wheel(ux, uy, vertical)
                || FightBar.wheel(ux, uy, vertical)
                || FightHotbar.scroll(field_22787, mx, my, vertical)) {
            return true;
        }
        // Wheel input is always consumed, even when only the zoom uses it.
        FightTactical.zoom(vertical);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_315 o = field_22787.field_1690;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape закрывает по очереди: панель броска, прицел, режим прыжка, затем меню паузы.
            if (FightThrowPanel.open) {
                FightThrowPanel.close();
            } else if (SpellAim.active()) {
                SpellAim.cancel();
            } else if (FightTactical.jumpMode) {
                FightTactical.jumpMode = false;
            } else {
                // With nothing else left to close, a new class_433 screen replaces this one.
                field_22787.method_1507(new class_433(true));
            }
            return true;
        }
        // This binding toggles tactical mode and closes the screen in the same keypress.
        if (o.field_1824.method_1417(keyCode, scanCode)) {
            FightTactical.toggle();
            method_25419();
            return true;
        }
        // The jump key switches jump mode.
        if (o.field_1903.method_1417(keyCode, scanCode)) {
            FightTactical.jumpMode = !FightTactical.jumpMode;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter применяет прицел заклинания.
            SpellAim.cast();
            return true;
        }
        // Hotbar keys are checked before the inventory and chat bindings, so they take priority.
        if (FightHotbar.key(field_22787, keyCode, scanCode)) {
            return true;
        }
        if (o.field_1822.method_1417(keyCode, scanCode) && field_22787.field_1724 != null) {
            // Opens only when field_1724 is not null; otherwise the key continues down the chain.
            field_22787.method_1507(new class_490(field_22787.field_1724));
            return true;
        }
        if (o.field_1890.method_1417(keyCode, scanCode)) {
            // The chat opens through a task passed to method_18858, prefilled with an empty string
            // here and with "/" in the next branch.
            field_22787.method_18858(() -> FightScreens.openChat(field_22787, ""));
            return true;
        }
        if (o.field_1845.method_1417(keyCode, scanCode)) {
            field_22787.method_18858(() -> FightScreens.openChat(field_22787, "/"));
            return true;
        }
        // Keys not taken above are passed with true on press; releases pass false below.
        if (FightScreens.passKey(field_22787, keyCode, scanCode, true)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        if (FightScreens.passKey(field_22787, keyCode, scanCode, false)) {
            return true;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
