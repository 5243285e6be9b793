// Stand-in for Minecraft's Mouse: cursor position and lock, and mouse events routed to the screen or the game.
package net.minecraft;

public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    private boolean cursorLocked;
    private int activeButton = -1;

    public class_312(class_310 client) {
        this.client = client;
    }

    /** getX, getY: the cursor in window pixels */
    public double method_1603() { return x; }
    public double method_1604() { return y; }

    /** isCursorLocked */
    public boolean method_1613() { return cursorLocked; }

    /** lockCursor: the cursor is captured for looking around and kept at the centre. */
    public void method_1612() {
        if (cursorLocked) return;
        cursorLocked = true;
        x = client.method_22683().method_4480() / 2.0;
        y = client.method_22683().method_4507() / 2.0;
    }

    /** unlockCursor: the cursor is freed at the centre of the window. */
    public void method_1610() {
        if (!cursorLocked) return;
        cursorLocked = false;
        x = client.method_22683().method_4480() / 2.0;
        y = client.method_22683().method_4507() / 2.0;
    }

    private double scaledX(double px) {
        class_1041 w = client.method_22683();
        return px * w.method_4486() / w.method_4480();
    }

    private double scaledY(double py) {
        class_1041 w = client.method_22683();
        return py * w.method_4502() / w.method_4507();
    }

    /** onMouseButton(window, button, action, mods): action 1 press, 0 release. */
    public void method_1601(long window, int button, int action, int mods) {
        boolean press = action == 1;
        if (press) activeButton = button;
        else if (activeButton == button) activeButton = -1;
        boolean handled = false;
        class_437 screen = client.field_1755;
        if (screen == null) {
            if (!cursorLocked && press) method_1612();
        } else {
            double sx = scaledX(x), sy = scaledY(y);
            if (press) {
                // Fabric: a click a listener refuses counts as handled and never reaches the screen.
                // Oblik's Sense HUD takes a click on it first, then Fabric's listeners, then the screen.
                handled = com.votive.oblik.sense.SenseHud.handleClick(sx, sy, button)
                        || !net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents.allowMouseClick(screen)
                        .invoker().allowMouseClick(screen, sx, sy, button) || screen.method_25402(sx, sy, button);
            } else {
                handled = screen.method_25406(sx, sy, button);
            }
        }
        if (!handled && client.field_1755 == null) {
            class_3675.class_306 key = class_3675.class_307.field_1672.key(button);
            class_304.method_1416(key, press);
            if (press) class_304.method_1420(key);
        }
    }

    /** onCursorPos(window, x, y): drags go to the screen; with the cursor locked the player turns. */
    public void method_1600(long window, double nx, double ny) {
        class_437 screen = client.field_1755;
        if (screen != null && activeButton != -1) {
            screen.method_25403(scaledX(nx), scaledY(ny), activeButton, scaledX(nx - x), scaledY(ny - y));
        }
        io.socol.betterthirdperson.api.CustomCamera btp = standin.Client.btp(client);
        if (cursorLocked && screen == null && btp != null) {
            // Better Third Person: in third person the mouse turns its camera, not the player.
            btp.handlePlayerTurn(nx - x, ny - y);
        } else if (cursorLocked && screen == null && client.field_1724 != null) {
            // Default sensitivity: 0.15 degrees per pixel.
            float dYaw = (float) (nx - x) * 0.15F;
            float dPitch = (float) (ny - y) * 0.15F;
            class_1297 p = client.field_1724;
            p.method_36456(p.method_36454() + dYaw);
            p.method_36457(Math.max(-90F, Math.min(90F, p.method_36455() + dPitch)));
            p.field_5982 += dYaw;
            p.field_6004 = Math.max(-90F, Math.min(90F, p.field_6004 + dPitch));
        }
        x = nx;
        y = ny;
    }

    /** onMouseScroll(window, horizontal, vertical): to the screen, or the hotbar slot. */
    public void method_1598(long window, double horizontal, double vertical) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            // Oblik's Sense HUD takes the wheel first.
            if (com.votive.oblik.sense.SenseHud.handleScroll(vertical)) return;
            screen.method_25401(scaledX(x), scaledY(y), horizontal, vertical);
        } else if (client.field_1724 != null && vertical != 0) {
            class_1661 inv = client.field_1724.method_31548();
            int slot = inv.field_7545 - (int) Math.signum(vertical);
            inv.field_7545 = Math.floorMod(slot, 9);
        }
    }
}
