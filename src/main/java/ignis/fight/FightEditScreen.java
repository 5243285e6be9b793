/*
 * Screen that carries input for the fight editor: it draws no background or content itself, only
 * passes the mouse position to FightHud each frame and sends left clicks to FightHud.click. It
 * closes on Escape or once FightEdit.on() turns false.
 */
package ignis.fight;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class FightEditScreen extends class_437 {

    public FightEditScreen() {
        super(class_2561.method_43470("Правка боя"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_57734(float delta) {
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        FightHud.mouse(mouseX, mouseY);
    }

    @Override
    public void method_25393() {
        // Lets the screen close after reset, which clears the state without closing it.
        if (!FightEdit.on()) {
            method_25419();
        }
    }

    @Override
    public void method_25432() {
        // Stops FightHud's mouse tracking when the screen goes away.
        FightHud.mouseOff();
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only button 0 reaches FightHud.click, and its result is returned.
        return button == 0 && FightHud.click(mx, my);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
