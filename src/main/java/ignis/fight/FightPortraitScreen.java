/*
 * A screen for adjusting the own portrait during a started fight; it draws nothing itself and
 * hands mouse input to FightHud. Opening it sets FightPortrait.editing; closing it clears the
 * flag, saves and sends the pose. It closes itself on a tick with no started fight.
 */
package ignis.fight;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Экран настройки 3D-портрета; игру не ставит на паузу. */
public final class FightPortraitScreen extends class_437 {
    public FightPortraitScreen() {
        super(class_2561.method_43470("Портрет"));
        // Stays true until method_25432 runs on close.
        FightPortrait.editing = true;
    }

    @Override public boolean method_25421() { return false; }

    /** Без размытия фона. */
    @Override protected void method_57734(float delta) {}

    /** Фон не рисуется. */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // In demo mode it calls watchOn; otherwise it passes the mouse position on each frame.
        if (FightDemo.ON) FightHud.watchOn(); else FightHud.mouse(mouseX, mouseY);
    }

    /** Закрывается сам, если боя нет. */
    @Override public void method_25393() {
        if (FightState.state == null || !FightState.state.started()) method_25419();
    }

    @Override public void method_25432() {
        // При закрытии сохраняем позу и отправляем её на сервер.
        FightPortrait.editing = false;
        FightPortrait.save();
        FightPortrait.send();
        // The HUD's drag and mouse state are released so nothing carries over once the screen is
        // gone.
        FightHud.release();
        FightHud.mouseOff();
    }

    @Override public boolean method_25402(double mx, double my, int button) {
        // Only the left button goes to the HUD, and its result decides whether the click is
        // consumed.
        return button == 0 && FightHud.click(mx, my);
    }

    @Override public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        return button == 0 && FightHud.drag(mx, my);
    }

    @Override public boolean method_25406(double mx, double my, int button) {
        FightHud.release();
        // Every button release ends a drag and reports the event as handled.
        return true;
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 — Esc, 257 — Enter: оба закрывают экран.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) { method_25419(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

}
