// Stand-in for Minecraft's ChatHud: the chat lines, drawn above the hotbar, newest at the bottom.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private static final int LINE_HEIGHT = 9;

    private final class_310 client;
    /** visibleMessages: newest first */
    private final List<class_303.class_7590> field_2064 = new ArrayList<>();
    /** The plain string of each visible line, in the same order (what is drawn). */
    private final List<String> plain = new ArrayList<>();
    /** scrolledLines */
    private int field_2066;

    public class_338(class_310 client) {
        this.client = client;
    }

    /** addMessage(message): one visible line, at most 100 kept. */
    public void method_1812(class_2561 message) {
        field_2064.add(0, new class_303.class_7590(client.field_1705.method_1738(), message.method_30937()));
        plain.add(0, message.getString());
        while (field_2064.size() > 100) {
            field_2064.remove(field_2064.size() - 1);
            plain.remove(plain.size() - 1);
        }
    }

    /** render(context, currentTick, mouseX, mouseY, focused) */
    public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused) {
        if (method_23677() || field_2064.isEmpty()) return;
        int count = method_1813();
        int width = method_1811();
        int bottom = client.method_22683().method_4502() - 40;
        for (int r = 0; r + field_2066 < field_2064.size() && r < count; r++) {
            int i = r + field_2066;
            int age = currentTick - field_2064.get(i).comp_895();
            if (age >= 200 && !focused) continue;
            int y = bottom - r * LINE_HEIGHT;
            context.method_25294(0, y - LINE_HEIGHT, width + 8, y, 0x80000000);
            context.method_51433(client.field_1772, plain.get(i), 4, y - 8, 0xFFFFFFFF, true);
        }
    }

    /** getWidth: chat width option 1.0 */
    public int method_1811() {
        return 320;
    }

    /** getVisibleLineCount: focused height 180, unfocused 90, lines 9 high */
    public int method_1813() {
        return (method_1819() ? 180 : 90) / LINE_HEIGHT;
    }

    /** getChatScale */
    public double method_1814() {
        return 1.0;
    }

    /** isChatFocused: the chat screen is open */
    public boolean method_1819() {
        return client.field_1755 instanceof class_408;
    }

    /** toChatLineX */
    private double method_44722(double x) {
        return x / method_1814() - 4.0;
    }

    /** toChatLineY: rows up from the bottom line */
    private double method_44723(double y) {
        double d = client.method_22683().method_4502() - y - 40.0;
        return d / (method_1814() * LINE_HEIGHT);
    }

    /** isChatHidden: chat visibility is always "shown" */
    private boolean method_23677() {
        return false;
    }
}
