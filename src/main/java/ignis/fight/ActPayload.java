package ignis.fight;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Действие в бою, передаётся сырыми байтами.
 *
 * <p>При чтении забираются все оставшиеся байты буфера, при записи они пишутся как есть.
 */
public record ActPayload(byte[] data) implements class_8710 {
	public static final class_8710.class_9154<ActPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("votivefight", "act"));
	public static final class_9139<class_9129, ActPayload> CODEC = new class_9139<>() {
		@Override
		public ActPayload decode(class_9129 buf) {
			// Reads every remaining byte, so this payload must fill the rest of the packet;
			// nothing can be read after it.
			byte[] d = new byte[buf.readableBytes()];
			buf.method_52979(d);
			return new ActPayload(d);
		}

		@Override
		public void encode(class_9129 buf, ActPayload v) {
			// Written with no length prefix; decoding finds the end only by the buffer running
			// out.
			buf.method_52983(v.data);
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
