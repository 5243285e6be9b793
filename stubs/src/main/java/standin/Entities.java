// Stand-in for Minecraft's entity rendering (entity pass, dispatcher, player renderer): paints nothing, runs and prints what the mod needs.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_897;
import net.minecraft.class_918;

public final class Entities {
    private Entities() {}

    /** The player renderer's model (one for all players, as in Minecraft) and its label path. */
    private static final class_591<class_1309> PLAYER_MODEL = new class_591<>();
    private static final Renderer RENDERER = new Renderer();
    /** What was last printed per entity: the held item's model, the outline colour. */
    private static final Map<class_1297, String> HELD = new WeakHashMap<>();
    private static final Map<class_1297, Integer> OUTLINE = new WeakHashMap<>();

    private static final class Renderer extends class_897<class_1297> {
        /** EntityRenderer.render: the name tag when it has one (not the camera entity, not invisible). */
        void label(class_310 mc, class_1297 e, class_4587 matrices, class_4597 consumers) {
            if (e != mc.field_1719 && !e.method_5767()) method_3926(e, e.method_5477(), matrices, consumers, 0xF000F0, 1f);
        }
    }

    /**
     * The world's entity pass (between START and AFTER_ENTITIES): every player's model posed (setAngles) and the
     * model of its main-hand item picked (a bow's or crossbow's printed as {@code held <name> <model>} when it
     * changes); every glowing entity outlined in its team colour (printed as {@code outline <name> <rrggbb>} when it
     * changes).
     */
    static void world(class_310 mc, float tickDelta) {
        if (mc.field_1687 == null) return;
        for (class_1297 e : java.util.List.copyOf(mc.field_1687.entities)) {
            if (e.method_31481()) continue;
            if (e instanceof class_1657 p) {
                pose(p, tickDelta);
                held(mc, p);
            }
            Integer last = OUTLINE.get(e);
            if (e.method_5851()) {
                int c = e.method_22861() & 0xFFFFFF;
                if (last == null || last != c)
                    Out.line(String.format(Locale.ROOT, "outline %s %06x", e.method_5477().getString(), c));
                OUTLINE.put(e, c);
            } else if (last != null) {
                OUTLINE.remove(e);
                Out.line("outline " + e.method_5477().getString() + " none");
            }
        }
    }

    /**
     * InventoryScreen.drawEntity: the entity rendered into the GUI: a player's model posed (printed as
     * {@code portrait <name> <head> <body> <right arm> <left arm> <right leg> <left leg>}, each pitch,yaw,roll, when it
     * changes), then the label path.
     */
    public static void gui(class_1309 e, class_4597 consumers) {
        class_310 mc = class_310.method_1551();
        if (e instanceof class_1657 p) {
            pose(p, 1f);
            String pose = angles(PLAYER_MODEL);
            if (!pose.equals(GUI_POSE.put(e, pose))) Out.line("portrait " + e.method_5477().getString() + " " + pose);
        }
        RENDERER.label(mc, e, new class_4587(), consumers);
    }

    /** The pose last drawn into the GUI per entity. */
    private static final Map<class_1297, String> GUI_POSE = new WeakHashMap<>();

    /** The rotations (pitch, yaw, roll) of head, body, right arm, left arm, right leg, left leg. */
    private static String angles(class_591<?> m) {
        StringBuilder sb = new StringBuilder();
        for (net.minecraft.class_630 p : new net.minecraft.class_630[]{m.field_3398, m.field_3391, m.field_3401,
                m.field_27433, m.field_3392, m.field_3397})
            sb.append(sb.isEmpty() ? "" : " ").append(String.format(Locale.ROOT, "%.2f,%.2f,%.2f",
                    p.field_3654 + 0f, p.field_3675 + 0f, p.field_3674 + 0f));
        return sb.toString();
    }

    /** LivingEntityRenderer.render: the model's angles from the walk (plainly: the step this tick), the head's turn and the look. */
    private static void pose(class_1657 p, float td) {
        double dx = p.method_23317() - p.field_6014, dz = p.method_23321() - p.field_5969;
        float limbDistance = Math.min(1f, (float) Math.sqrt(dx * dx + dz * dz) * 4f);
        float body = class_3532.method_17821(td, p.field_6220, p.field_6283);
        float head = class_3532.method_17821(td, p.field_6259, p.field_6241);
        float age = p.method_5628() + td;
        PLAYER_MODEL.method_17087(p, age, limbDistance, age, class_3532.method_15393(head - body),
                p.field_6004 + td * (p.method_36455() - p.field_6004));
    }

    /** HeldItemFeatureRenderer: the item's model is picked with its overrides for this player. */
    private static void held(class_310 mc, class_1657 p) {
        class_1799 stack = p.method_6047();
        String model = null;
        if (!stack.method_7960()
                && mc.method_1480().method_4019(stack, mc.field_1687, p, p.method_5628()) instanceof class_918.Named n)
            model = n.name();
        String last = HELD.get(p);
        if (model != null && !model.equals(last)) Out.line("held " + p.method_5477().getString() + " " + model);
        if (model == null) HELD.remove(p);
        else HELD.put(p, model);
    }
}
