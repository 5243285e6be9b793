// Stand-in for Minecraft's Screen: the base of every screen, with its input and render routing.
package net.minecraft;

public class class_437 {
    /** title */
    protected final class_2561 field_22785;
    /** client, width, height, textRenderer (set by init) */
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** getTitle */
    public class_2561 method_25440() {
        return field_22785;
    }

    /** init(client, width, height): called when the screen is opened. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        // Fabric's screen events: per-screen listeners start afresh, AFTER_INIT follows init.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.resetScreen(this);
        method_25426();
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    /** init() */
    protected void method_25426() {
    }

    /** render: the background, then nothing else (no widgets). */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
    }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        method_57734(delta);
    }

    /** applyBlur */
    protected void method_57734(float delta) {
    }

    /** tick */
    public void method_25393() {
    }

    /** removed: the screen has been closed or replaced. */
    public void method_25432() {
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    /** keyPressed: Esc closes the screen when it allows it. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    /** keyReleased */
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped */
    public boolean method_25400(char chr, int modifiers) {
        return false;
    }

    /** mouseClicked */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseReleased */
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseDragged */
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    /** mouseScrolled */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** handleTextClick: runs the click event's command ("/..." values), as a chat link does. */
    public boolean method_25430(class_2583 style) {
        if (style == null || style.method_10970() == null) return false;
        String value = style.method_10970().method_10844();
        if (value.startsWith("/") && field_22787.method_1562() != null) {
            field_22787.method_1562().method_45730(value.substring(1));
        }
        return true;
    }
}
