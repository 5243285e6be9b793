// Stand-in for Minecraft's NbtCompound (backed by adventure-nbt).
package net.minecraft;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public class class_2487 {
    private final CompoundBinaryTag tag;

    public class_2487(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    /** contains(key). */
    public boolean method_10545(String key) {
        return tag.get(key) != null;
    }

    /** getString: "" when the key is missing or not a string. */
    public String method_10558(String key) {
        BinaryTag t = tag.get(key);
        return t instanceof StringBinaryTag s ? s.value() : "";
    }

    /** getInt: 0 when the key is missing or not a number. */
    public int method_10550(String key) {
        BinaryTag t = tag.get(key);
        return t instanceof NumberBinaryTag n ? n.intValue() : 0;
    }
}
