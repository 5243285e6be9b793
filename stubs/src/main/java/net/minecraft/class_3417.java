// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft;

public class class_3417 {
    /** ITEM_BOOK_PAGE_TURN */
    public static final class_3414 field_17481 = new class_3414(class_2960.method_60656("item.book.page_turn"));
    /** BLOCK_BELL_USE */
    public static final class_3414 field_17265 = new class_3414(class_2960.method_60656("block.bell.use"));

    private static final class_3414 NOTE_BLOCK_BELL = new class_3414(class_2960.method_60656("block.note_block.bell"));
    /** BLOCK_NOTE_BLOCK_BELL, a registry entry */
    public static final class_6880<class_3414> field_14793 = () -> NOTE_BLOCK_BELL;
}
