package ignis.fight;

import ignis.fight.mixin.ChatHudAccess;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2583;
import net.minecraft.class_303;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/** Chat-screen plumbing shared by the fight overlays: opening the chat, reading chat-line styles
    under a position, and passing mod keybinds through while a screen is open. */
public final class FightScreens {
    private static Method openChat;
    private static boolean openChatFailed;

    private FightScreens() {}

    /** A chat screen, vanilla or an "AdvancedChatScreen" replacement. */
    public static boolean isChat(class_437 s) {
        // The replacement is matched by class-name substring so that it needs no compile-time
        // dependency.
        return s instanceof class_408 || s != null && s.getClass().getName().contains("AdvancedChatScreen");
    }

    /** Opens a chat screen with pre-typed text through the game's own opener, resolved by reflection
        through the mapping resolver and cached; any failure falls back to a fresh vanilla chat screen. */
    public static void openChat(class_310 mc, String text) {
        if (!openChatFailed) {
            try {
                if (openChat == null) {
                    // The intermediary name is mapped to the runtime name, so the lookup works
                    // under any mapping.
                    String name = FabricLoader.getInstance().getMappingResolver().mapMethodName(
                            "intermediary", "net.minecraft.class_310", "method_29041", "(Ljava/lang/String;)V");
                    Method m = class_310.class.getDeclaredMethod(name, String.class);
                    m.setAccessible(true);
                    openChat = m;
                }
                openChat.invoke(mc, text);
                return;
            } catch (Throwable t) {
                // After the first failure every later call goes straight to a new vanilla chat
                // screen.
                openChatFailed = true; /* not retried after a failure */
            }
        }
        mc.method_1507(new class_408(text));
    }

    /** The chat-line style under a screen position, or null when there is none or the HUD or chat is hidden. */
    static class_2583 chatStyleAt(class_310 mc, double x, double y) {
        // field_1842 is the flag F1 toggles in passKey. While it is set, nothing under the cursor
        // counts.
        if (mc.field_1705 == null || mc.field_1690.field_1842) return null;
        class_338 chat = mc.field_1705.method_1743();
        ChatHudAccess access = (ChatHudAccess) chat;
        if (access.votivefight$hidden()) return null;
        double ax = access.votivefight$lineX(x);
        // The y position is shifted by the bar's chat lift so it matches where the chat is drawn.
        double ay = access.votivefight$lineY(y + FightBar.chatLift());
        // Allows 4 units left of the line start, up to the chat width divided by its scale.
        if (ax < -4 || ax > Math.floor(chat.method_1811() / chat.method_1814())) return null;
        List<class_303.class_7590> lines = access.votivefight$visible();
        if (ay < 0 || ay >= Math.min(chat.method_1813(), lines.size())) return null;
        // The visible row is offset by the scroll to index the full line list.
        int i = (int) Math.floor(ay + access.votivefight$scrolled());
        if (i < 0 || i >= lines.size()) return null;
        class_303.class_7590 line = lines.get(i);
        // When method_1819 is false, lines 200 or more ticks old count as faded and yield nothing.
        if (!chat.method_1819() && mc.field_1705.method_1738() - line.comp_895() >= 200) return null;
        return mc.field_1772.method_27527().method_30876(line.comp_896(), (int) Math.floor(ax));
    }

    /** Draws the hover tooltip of the chat line under the mouse. */
    static void renderChatHover(class_310 mc, class_332 ctx, int mx, int my) {
        class_2583 st = chatStyleAt(mc, mx, my);
        if (st != null && st.method_10969() != null) ctx.method_51441(mc.field_1772, st, mx, my);
    }

    /** Fires the chat click under a position through the screen; false when there is no click event. */
    static boolean clickChat(class_310 mc, class_437 screen, double mx, double my) {
        class_2583 st = chatStyleAt(mc, mx, my);
        return st != null && st.method_10970() != null && screen.method_25430(st);
    }

    /* Keybind categories that are not passed through by hand. */
    private static final Set<String> VANILLA = Set.of("key.categories.movement", "key.categories.misc",
            "key.categories.multiplayer", "key.categories.gameplay", "key.categories.inventory",
            "key.categories.ui", "key.categories.creative", "key.categories.votivefight");

    /** F1 toggles the HUD; keys bound to binds of other categories are pressed by hand. */
    static boolean passKey(class_310 mc, int keyCode, int scanCode, boolean down) {
        if (keyCode == GLFW.GLFW_KEY_F1) {
            // The HUD toggles only on press. The release is still consumed.
            if (down) mc.field_1690.field_1842 = !mc.field_1690.field_1842;
            return true;
        }
        boolean mod = false;
        for (class_304 kb : mc.field_1690.field_1839) {
            // The listed categories, including this mod's own, are left to normal handling. Only
            // binds from other categories are pressed by hand.
            if (!VANILLA.contains(kb.method_1423()) && kb.method_1417(keyCode, scanCode)) mod = true;
        }
        if (FightProbe.ON) FightProbe.key(mc.field_1755 == null ? "нет" : mc.field_1755.getClass().getSimpleName(), keyCode, down, mod);
        // Returning false lets the open screen handle the key itself.
        if (!mod) return false;
        class_3675.class_306 key = class_3675.method_15985(keyCode, scanCode);
        class_304.method_1416(key, down);
        // A click is counted only on press. A release only clears the pressed state.
        if (down) class_304.method_1420(key);
        return true;
    }
}
