// Stand-in for Minecraft's World.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class class_1937 implements class_1922 {
    /** The stand-in world: stone from y=-64 up to y=63, air above and below; changed blocks on top. */
    static final int BOTTOM_Y = -64;
    static final int GROUND_Y = 64;

    private final Map<class_2338, class_2680> changed = new HashMap<>();
    private int highestChanged = GROUND_Y - 1;

    /** The world's entities (players included), in the order they were added. */
    public final List<class_1297> entities = new ArrayList<>();

    /** Stand-in for the console: puts a block state at pos. */
    public void setBlock(class_2338 pos, class_2680 state) {
        class_2338 key = new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260());
        changed.put(key, state);
        if (!state.method_26215()) highestChanged = Math.max(highestChanged, key.method_10264());
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 st = changed.get(pos);
        if (st != null) return st;
        int y = pos.method_10264();
        return (y >= BOTTOM_Y && y < GROUND_Y ? class_2246.STONE : class_2246.field_10124).method_9564();
    }

    @Override
    public class_3610 method_8316(class_2338 pos) { return method_8320(pos).fluid; }

    /** getTopY: one above the highest block a world can hold. */
    public int method_31600() { return 320; }

    /** getTopY(heightmap, x, z): one above the column's highest block that blocks motion or holds fluid. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        class_2338.class_2339 m = new class_2338.class_2339();
        for (int y = Math.max(highestChanged, GROUND_Y - 1); y >= BOTTOM_Y; y--) {
            class_2680 st = method_8320(m.method_10103(x, y, z));
            if (!st.method_26220(this, m).method_1110() || !st.fluid.method_15769()) return y + 1;
        }
        return BOTTOM_Y;
    }

    /** isSpaceEmpty(entity, box): no block collision shape overlaps the box. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        return !meets(box, pos -> method_8320(pos).method_26220(this, pos));
    }

    /** Whether the shape (in block coordinates) of a block in or next to the box overlaps the box. */
    boolean meets(class_238 box, java.util.function.Function<class_2338, class_265> shape) {
        int x0 = class_3532.method_15357(box.field_1323 - 1.0E-7) - 1, x1 = class_3532.method_15357(box.field_1320 + 1.0E-7) + 1;
        int y0 = class_3532.method_15357(box.field_1322 - 1.0E-7) - 1, y1 = class_3532.method_15357(box.field_1325 + 1.0E-7) + 1;
        int z0 = class_3532.method_15357(box.field_1321 - 1.0E-7) - 1, z1 = class_3532.method_15357(box.field_1324 + 1.0E-7) + 1;
        class_2338.class_2339 m = new class_2338.class_2339();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    m.method_10103(x, y, z);
                    for (class_238 b : shape.apply(m).method_1090())
                        if (b.method_996(m).method_994(box)) return true;
                }
        return false;
    }

    /** getEntitiesByClass(type, box, predicate): entities of that class whose box meets the box. */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : List.copyOf(entities)) {
            if (type.isInstance(e) && !e.method_31481() && e.method_5829().method_994(box) && predicate.test(type.cast(e)))
                out.add(type.cast(e));
        }
        return out;
    }

    /** getPlayerByUuid. */
    public class_1657 method_18470(UUID uuid) {
        for (class_1297 e : entities)
            if (e instanceof class_1657 p && uuid.equals(p.method_5667())) return p;
        return null;
    }

    /** getEntityById. */
    public class_1297 method_8469(int id) {
        for (class_1297 e : entities)
            if (e.method_5628() == id) return e;
        return null;
    }
}
