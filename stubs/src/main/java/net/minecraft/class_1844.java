// Stand-in for Minecraft's PotionContentsComponent.
package net.minecraft;

public final class class_1844 {
    private class_1844() {
    }

    /** createStack(item, potion): one potion item holding the potion. */
    public static class_1799 method_57400(class_1792 item, class_6880<class_1842> potion) {
        class_1799 s = new class_1799(item);
        s.potion = potion.comp_349();
        return s;
    }
}
