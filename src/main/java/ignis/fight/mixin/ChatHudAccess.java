package ignis.fight.mixin;

import java.util.List;

import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to the chat hud's internals: the lines vanilla renders, the
 *  line-coordinate conversions, and the scroll and hide state. */
@Mixin(class_338.class)
public interface ChatHudAccess {
    /**
     * Only getters and invokers are declared. Callers can read scroll offset and hide state to
     * match what vanilla draws, but cannot change them.
     */
    @Accessor("visibleMessages") List<class_303.class_7590> votivefight$visible();
    @Invoker("toChatLineX") double votivefight$lineX(double x);
    @Invoker("toChatLineY") double votivefight$lineY(double y);
    @Accessor("scrolledLines") int votivefight$scrolled();
    @Invoker("isChatHidden") boolean votivefight$hidden();
}
