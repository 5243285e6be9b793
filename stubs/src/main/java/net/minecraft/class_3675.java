// Stand-in for Minecraft's InputUtil: keys by type and code, and the raw key state table the game sets.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    /** Raw keyboard state (GLFW key codes held down); the stand-in game sets it, isKeyPressed reads it. */
    public static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    /** isKeyPressed(window, code): the raw state of a keyboard key. */
    public static boolean method_15987(long window, int code) {
        return DOWN.contains(code);
    }

    /** fromKeyCode(keyCode, scanCode): keyCode -1 means "look at the scancode". */
    public static class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? class_307.field_1671.key(scanCode) : class_307.field_1668.key(keyCode);
    }

    /** fromTranslationKey: the key of that name (the names the mod looks up are those of keys the bindings made). */
    public static class_306 method_15981(String translationKey) {
        return class_306.BY_NAME.get(translationKey);
    }

    /** GLFW key code to its translation key, for the keys of the game's and mods' default bindings; else null. */
    static String keyName(int code) {
        if ((code >= 48 && code <= 57) || (code >= 65 && code <= 90)) return "key.keyboard." + Character.toLowerCase((char) code);
        if (code >= 290 && code <= 314) return "key.keyboard.f" + (code - 289);
        String n = switch (code) {
            case 32 -> "space";
            case 47 -> "slash";
            case 340 -> "left.shift";
            case 342 -> "left.alt";
            default -> null;
        };
        return n == null ? null : "key.keyboard." + n;
    }

    /** Key: one key of one type; instances are shared per type and code. */
    public static final class class_306 {
        static final Map<String, class_306> BY_NAME = new ConcurrentHashMap<>();

        private final class_307 type;
        private final int code;
        private final String translationKey;

        class_306(class_307 type, int code, String translationKey) {
            this.type = type;
            this.code = code;
            this.translationKey = translationKey;
        }

        /** getCategory */
        public class_307 method_1442() { return type; }

        /** getCode */
        public int method_1444() { return code; }

        /** getTranslationKey */
        public String method_1441() { return translationKey; }

        /** getLocalizedText: the name shown for the key, from its translation key ("Left Alt", "F4", "W"). */
        public class_2561 method_27445() {
            String[] parts = translationKey.split("\\.");
            StringBuilder b = new StringBuilder();
            for (int i = 2; i < parts.length; i++) {
                if (b.length() > 0) b.append(' ');
                b.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
            }
            return class_2561.method_43470(b.toString());
        }
    }

    /** Type: keyboard key (KEYSYM), scancode, mouse button. */
    public enum class_307 {
        field_1668, // KEYSYM
        field_1671, // SCANCODE
        field_1672; // MOUSE

        private final Map<Integer, class_306> keys = new HashMap<>();

        synchronized class_306 key(int code) {
            return keys.computeIfAbsent(code, c -> {
                String name = switch (this) {
                    case field_1668 -> {
                        String n = keyName(c);
                        yield n != null ? n : "key.keyboard." + c;
                    }
                    case field_1671 -> "scancode." + c;
                    case field_1672 -> c == 0 ? "key.mouse.left" : c == 1 ? "key.mouse.right" : "key.mouse." + (c + 1);
                };
                class_306 k = new class_306(this, c, name);
                class_306.BY_NAME.putIfAbsent(name, k);
                return k;
            });
        }
    }
}
