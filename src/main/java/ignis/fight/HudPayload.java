/*
 * Carries the fight HUD snapshot as an opaque byte array on channel votivefight:hud. The codec
 * writes no length, and decoding takes everything left in the buffer.
 */
package ignis.fight;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Сервер → клиенту: снимок HUD боя в виде сырых байтов. */
public record HudPayload(byte[] data) implements class_8710 {

    public static final class_8710.class_9154<HudPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("votivefight", "hud"));
    public static final class_9139<class_9129, HudPayload> CODEC = new class_9139<>() {
        @Override
        public HudPayload decode(class_9129 buf) {
            // The size comes from the readable bytes; an empty buffer yields a zero-length array.
            byte[] d = new byte[buf.readableBytes()];
            buf.method_52979(d); // всё оставшееся в буфере — снимок
            return new HudPayload(d);
        }

        @Override
        public void encode(class_9129 buf, HudPayload v) {
            buf.method_52983(v.data);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
