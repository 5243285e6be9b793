// Stand-in for Minecraft's ChatScreen: a one-line text field sent as chat or a command on Enter.
package net.minecraft;

public class class_408 extends class_437 {
    private final StringBuilder text = new StringBuilder();

    public class_408(String originalChatText) {
        super(class_2561.method_43470("Chat screen"));
        text.append(originalChatText);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (chr >= ' ' && chr != 127 && text.length() < 256) text.append(chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            field_22787.method_1507(null);
            return true;
        }
        if (keyCode == 257 || keyCode == 335) {
            sendMessage(text.toString());
            if (field_22787.field_1755 == this) field_22787.method_1507(null);
            return true;
        }
        // Only Backspace edits the text; there is no cursor, so arrow keys and Delete do nothing,
        // unlike Minecraft's text field.
        if (keyCode == 259) {
            if (text.length() > 0) text.setLength(text.length() - 1);
            return true;
        }
        return false;
    }

    /**
     * Nothing is added to the sent-message history, unlike Minecraft's ChatScreen.
     */
    private void sendMessage(String chatText) {
        String s = chatText.trim().replaceAll("\\s+", " ");
        if (s.isEmpty() || field_22787.method_1562() == null) return;
        if (s.startsWith("/")) field_22787.method_1562().method_45730(s.substring(1));
        else field_22787.method_1562().method_45729(s);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
        context.method_51433(field_22793, text + "_", 4, field_22790 - 12, 0xFFFFFFFF, true);
    }
}
