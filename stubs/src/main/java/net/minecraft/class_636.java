// Stand-in for Minecraft's ClientPlayerInteractionManager: interactions are printed as sent to the server.
package net.minecraft;

public class class_636 {
    /** interactEntity(player, entity, hand) */
    public void method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        standin.Out.line("interact " + entity.method_5628() + " main");
    }

    /** interactItem(player, hand): a bow or a potion starts being used, as their use() does. */
    public void method_2919(class_1657 player, class_1268 hand) {
        standin.Out.line("use main");
        class_1799 stack = player.method_5998(hand);
        if (stack.method_31574(class_1802.field_8102) || stack.method_31574(class_1802.field_8574)) {
            player.method_6019(hand);
        }
    }

    /** stopUsingItem(player): the item in use is let go (a drawn bow shoots), printed as sent. */
    public void method_2897(class_1657 player) {
        standin.Out.line("release use");
        player.method_6021();
    }

    /** hasStatusBars: survival mode */
    public boolean method_2908() {
        return true;
    }
}
