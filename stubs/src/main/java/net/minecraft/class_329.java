// Stand-in for Minecraft's InGameHud: crosshair, held item name, overlay message and chat, drawn plainly.
package net.minecraft;

public class class_329 {
    private final class_310 client;
    private final class_338 chatHud;
    private int ticks;
    private class_2561 overlayMessage;
    private int overlayRemaining;
    private int heldItemTooltipFade;
    private class_1799 currentStack = class_1799.field_8037;

    public class_329(class_310 client) {
        this.client = client;
        this.chatHud = new class_338(client);
    }

    /** render(context, tickCounter): the HUD parts in Minecraft's order; nothing when F1 hid the HUD. */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        // The game draws many more parts, such as the hotbar, status bars and scoreboard, where
        // this stub draws only these four.
        if (client.field_1690.field_1842) return;
        method_1736(context, tickCounter);
        method_1749(context);
        method_55805(context, tickCounter);
        method_55806(context, tickCounter);
    }

    /** tick(paused) */
    public void method_1823(boolean paused) {
        if (overlayRemaining > 0) overlayRemaining--;
        if (!paused) ticks++;
        if (client.field_1724 != null) {
            class_1799 stack = client.field_1724.method_6047();
            if (stack.method_7960()) {
                heldItemTooltipFade = 0;
            } else if (currentStack.method_7960() || stack.method_7909() != currentStack.method_7909()
                    || !stack.method_7964().getString().equals(currentStack.method_7964().getString())) {
                heldItemTooltipFade = 40;
            } else if (heldItemTooltipFade > 0) {
                heldItemTooltipFade--;
            }
            currentStack = stack;
        }
    }

    /** getChatHud */
    public class_338 method_1743() {
        return chatHud;
    }

    /** getTicks */
    public int method_1738() {
        return ticks;
    }

    /** setOverlayMessage(message, tinted): shown for 60 ticks above the hotbar. */
    public void method_34004(class_2561 message, boolean tinted) {
        // The tinted flag is ignored here, while the game cycles the message's colour through hues
        // when it is set.
        overlayMessage = message;
        overlayRemaining = 60;
    }

    /** renderChat */
    private void method_55806(class_332 context, class_9779 tickCounter) {
        class_1041 w = client.method_22683();
        int mx = (int) Math.floor(client.field_1729.method_1603() * w.method_4486() / w.method_4480());
        int my = (int) Math.floor(client.field_1729.method_1604() * w.method_4502() / w.method_4507());
        chatHud.method_1805(context, ticks, mx, my, false);
    }

    /** renderOverlayMessage */
    private void method_55805(class_332 context, class_9779 tickCounter) {
        if (overlayMessage == null || overlayRemaining <= 0) return;
        float left = overlayRemaining - tickCounter.method_60637(false);
        int alpha = Math.min(255, (int) (left * 255.0F / 20.0F));
        if (alpha <= 8) return;
        String s = overlayMessage.getString();
        int width = client.field_1772.method_1727(s);
        class_1041 w = client.method_22683();
        context.method_51433(client.field_1772, s, w.method_4486() / 2 - width / 2, w.method_4502() - 68 - 4,
                0xFFFFFF | alpha << 24, true);
    }

    /** renderHeldItemTooltip */
    private void method_1749(class_332 context) {
        if (heldItemTooltipFade <= 0 || currentStack.method_7960()) return;
        int alpha = Math.min(255, heldItemTooltipFade * 256 / 10);
        String s = currentStack.method_7964().getString();
        int width = client.field_1772.method_1727(s);
        class_1041 w = client.method_22683();
        // The name always sits 59 px above the bottom here, while the game moves it 14 px lower
        // when the player has no status bars.
        context.method_51433(client.field_1772, s, (w.method_4486() - width) / 2, w.method_4502() - 59,
                0xFFFFFF | alpha << 24, true);
    }

    /** renderCrosshair: a white "+" at the centre, in first person only. */
    private void method_1736(class_332 context, class_9779 tickCounter) {
        if (!client.field_1690.method_31044().method_31034()) return;
        class_1041 w = client.method_22683();
        int cx = w.method_4486() / 2, cy = w.method_4502() / 2;
        context.method_25294(cx - 4, cy, cx + 5, cy + 1, 0xFFFFFFFF);
        context.method_25294(cx, cy - 4, cx + 1, cy + 5, 0xFFFFFFFF);
    }
}
