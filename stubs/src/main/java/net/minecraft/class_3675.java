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

    /** fromTranslationKey("key.keyboard.left.alt" ...). */
    public static class_306 method_15981(String translationKey) {
        class_306 k = class_306.BY_NAME.get(translationKey);
        if (k != null) return k;
        if (translationKey.startsWith("key.mouse.")) {
            String rest = translationKey.substring("key.mouse.".length());
            int code = switch (rest) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> Integer.parseInt(rest) - 1;
            };
            return class_307.field_1672.key(code);
        }
        for (int code = 0; code <= 348; code++) {
            if (translationKey.equals(keyName(code))) return class_307.field_1668.key(code);
        }
        return class_307.field_1668.key(-1);
    }

    /** GLFW key code to the name part of its translation key, or null for codes with no name. */
    static String keyName(int code) {
        if (code >= 48 && code <= 57) return "key.keyboard." + (char) code;
        if (code >= 65 && code <= 90) return "key.keyboard." + Character.toLowerCase((char) code);
        if (code >= 290 && code <= 314) return "key.keyboard.f" + (code - 289);
        if (code >= 320 && code <= 329) return "key.keyboard.keypad." + (code - 320);
        String n = switch (code) {
            case -1 -> "unknown";
            case 32 -> "space";
            case 39 -> "apostrophe";
            case 44 -> "comma";
            case 45 -> "minus";
            case 46 -> "period";
            case 47 -> "slash";
            case 59 -> "semicolon";
            case 61 -> "equal";
            case 91 -> "left.bracket";
            case 92 -> "backslash";
            case 93 -> "right.bracket";
            case 96 -> "grave.accent";
            case 256 -> "escape";
            case 257 -> "enter";
            case 258 -> "tab";
            case 259 -> "backspace";
            case 260 -> "insert";
            case 261 -> "delete";
            case 262 -> "right";
            case 263 -> "left";
            case 264 -> "down";
            case 265 -> "up";
            case 266 -> "page.up";
            case 267 -> "page.down";
            case 268 -> "home";
            case 269 -> "end";
            case 280 -> "caps.lock";
            case 335 -> "keypad.enter";
            case 340 -> "left.shift";
            case 341 -> "left.control";
            case 342 -> "left.alt";
            case 343 -> "left.win";
            case 344 -> "right.shift";
            case 345 -> "right.control";
            case 346 -> "right.alt";
            case 347 -> "right.win";
            case 348 -> "menu";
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

        /** getLocalizedText: the name shown for the key (English names, letters upper case). */
        public class_2561 method_27445() {
            return class_2561.method_43470(displayName());
        }

        private String displayName() {
            if (type == class_307.field_1672) {
                return switch (code) {
                    case 0 -> "Left Button";
                    case 1 -> "Right Button";
                    case 2 -> "Middle Button";
                    default -> "Button " + (code + 1);
                };
            }
            if (type == class_307.field_1671) return "Scancode " + code;
            if ((code >= 48 && code <= 57) || (code >= 65 && code <= 90)) return String.valueOf((char) code);
            String n = keyName(code);
            if (n == null || code == -1) return "Not Bound";
            String[] parts = n.substring("key.keyboard.".length()).split("\\.");
            StringBuilder b = new StringBuilder();
            for (String p : parts) {
                if (b.length() > 0) b.append(' ');
                b.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
            }
            return b.toString();
        }

        @Override
        public String toString() { return translationKey; }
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
                    case field_1672 -> c == 0 ? "key.mouse.left" : c == 1 ? "key.mouse.right"
                            : c == 2 ? "key.mouse.middle" : "key.mouse." + (c + 1);
                };
                class_306 k = new class_306(this, c, name);
                class_306.BY_NAME.putIfAbsent(name, k);
                return k;
            });
        }
    }
}
