// Stand-in for Minecraft's Style: only the hover and click events.
package net.minecraft;

public class class_2583 {
    /** EMPTY. */
    public static final class_2583 field_24360 = new class_2583(null, null);

    private final class_2568 hoverEvent;
    private final class_2558 clickEvent;

    public class_2583(class_2568 hoverEvent, class_2558 clickEvent) {
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }

    /** getHoverEvent. */
    public class_2568 method_10969() { return hoverEvent; }

    /** getClickEvent. */
    public class_2558 method_10970() { return clickEvent; }

    /** withParent: what this style leaves unset is taken from the parent. */
    public class_2583 method_27702(class_2583 parent) {
        if (this == field_24360) return parent;
        return new class_2583(hoverEvent != null ? hoverEvent : parent.hoverEvent,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
