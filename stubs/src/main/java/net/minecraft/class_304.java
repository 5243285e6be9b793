// Stand-in for Minecraft's KeyBinding: pressed state, queued presses, bound key, translation key, category.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_304 {
    /** All bindings made, and the binding each key drives (the last one bound to it). */
    private static final List<class_304> ALL = new ArrayList<>();
    private static final Map<class_3675.class_306, class_304> KEY_TO_BINDING = new ConcurrentHashMap<>();

    private final String translationKey;
    private final String category;
    /** boundKey (Fabric's KeyBindingHelper.getBoundKeyOf reads it). */
    public class_3675.class_306 field_1655;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.field_1655 = type.key(code);
        synchronized (ALL) {
            ALL.add(this);
        }
        KEY_TO_BINDING.put(field_1655, this);
    }

    /** setKeyPressed(key, pressed): the binding of that key is held or released. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 b = KEY_TO_BINDING.get(key);
        if (b != null) b.pressed = pressed;
    }

    /** onKeyPressed(key): one more queued press for the binding of that key. */
    public static void method_1420(class_3675.class_306 key) {
        class_304 b = KEY_TO_BINDING.get(key);
        if (b != null) b.timesPressed++;
    }

    /** unpressAll: every binding released, queued presses dropped (a screen opened). */
    public static void method_1437() {
        synchronized (ALL) {
            for (class_304 b : ALL) {
                b.pressed = false;
                b.timesPressed = 0;
            }
        }
    }

    /** isPressed */
    public boolean method_1434() {
        return pressed;
    }

    /** wasPressed: takes one queued press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** isUnbound */
    public boolean method_1415() {
        return field_1655.method_1444() == -1 && field_1655.method_1442() == class_3675.class_307.field_1668;
    }

    /** matchesKey(keyCode, scanCode) */
    public boolean method_1417(int keyCode, int scanCode) {
        if (keyCode == -1) {
            return field_1655.method_1442() == class_3675.class_307.field_1671 && field_1655.method_1444() == scanCode;
        }
        return field_1655.method_1442() == class_3675.class_307.field_1668 && field_1655.method_1444() == keyCode;
    }

    /** getCategory */
    public String method_1423() {
        return category;
    }

    /** getTranslationKey */
    public String method_1431() {
        return translationKey;
    }

    /** getBoundKeyTranslationKey */
    public String method_1428() {
        return field_1655.method_1441();
    }

    /** getBoundKeyLocalizedText */
    public class_2561 method_16007() {
        return field_1655.method_27445();
    }
}
