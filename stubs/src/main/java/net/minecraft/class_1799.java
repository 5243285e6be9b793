// Stand-in for Minecraft's ItemStack: an item, a count and (for potion items) the potion held.
package net.minecraft;

import java.util.Objects;
import java.util.Optional;

public final class class_1799 {
    /** EMPTY. */
    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    private final int count;
    /** The potion of a potion item, else null. */
    class_1842 potion;

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty. */
    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    /** getItem: air for the empty stack. */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** isOf(item). */
    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    /** getCount. */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** copy. */
    public class_1799 method_7972() {
        return method_46651(method_7947());
    }

    /** copyWithCount. */
    public class_1799 method_46651(int count) {
        if (method_7960()) return field_8037;
        class_1799 s = new class_1799(item, count);
        s.potion = potion;
        return s;
    }

    /** getName: the item's English name ("Splash Potion of Slowness" for a potion). */
    public class_2561 method_7964() {
        String n = method_7909().name();
        return class_2561.method_43470(potion != null ? n + " of " + potion.name : n);
    }

    /** areEqual: same item, count and contents. */
    public static boolean method_7973(class_1799 a, class_1799 b) {
        if (a == b) return true;
        return a.method_7947() == b.method_7947() && a.method_7909() == b.method_7909()
                && Objects.equals(a.potion, b.potion);
    }

    /**
     * fromNbt(registries, nbt): the stack named by "id" (an item id) and "count" (1 when missing); empty
     * when the id is not a registered item or the count is not positive.
     */
    public static Optional<class_1799> method_57360(class_7225.class_7874 registries, class_2487 nbt) {
        class_1792 item;
        try {
            item = class_1802.byId(class_2960.method_60654(nbt.method_10558("id")));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        int count = nbt.method_10545("count") ? nbt.method_10550("count") : 1;
        if (item == null || item == class_1802.field_8162 || count <= 0) return Optional.empty();
        return Optional.of(new class_1799(item, count));
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
