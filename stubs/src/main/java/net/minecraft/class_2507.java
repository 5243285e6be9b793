// Stand-in for Minecraft's NbtIo (reading through adventure-nbt).
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import net.kyori.adventure.nbt.BinaryTagIO;

public final class class_2507 {
    private class_2507() {
    }

    /** readCompressed(InputStream, NbtSizeTracker): a gzip stream holding one named compound. */
    public static class_2487 method_10629(InputStream in, class_2505 tracker) throws IOException {
        BinaryTagIO.Reader reader = tracker.maxBytes == Long.MAX_VALUE ? BinaryTagIO.unlimitedReader()
                : BinaryTagIO.reader(tracker.maxBytes);
        return new class_2487(reader.read(in, BinaryTagIO.Compression.GZIP));
    }
}
