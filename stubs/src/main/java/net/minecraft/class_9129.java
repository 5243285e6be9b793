// Stand-in for Minecraft's RegistryByteBuf: a growable byte buffer with separate read and write indices.
package net.minecraft;

import java.util.Arrays;

public class class_9129 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public class_9129() {
        data = new byte[64];
    }

    /** A buffer holding the given bytes, ready to be read. */
    public class_9129(byte[] bytes) {
        data = bytes.clone();
        writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** readBytes(byte[]): fills the whole array from the read index. */
    public class_9129 method_52979(byte[] dst) {
        if (dst.length > readableBytes())
            throw new IndexOutOfBoundsException("readBytes " + dst.length + " > readable " + readableBytes());
        System.arraycopy(data, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }

    /** writeBytes(byte[]): appends the array at the write index. */
    public class_9129 method_52983(byte[] src) {
        if (writerIndex + src.length > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + src.length));
        System.arraycopy(src, 0, data, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }
}
