// Stand-in for Fabric API's ClientPlayNetworking: id -> receiver map; send encodes with the registered codec and prints it.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import standin.Out;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    /** False (and nothing changes) when the channel already has a receiver. */
    public static synchronized <T extends class_8710> boolean registerGlobalReceiver(
            class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    /** The receiver registered for the channel, or null. */
    public static synchronized PlayPayloadHandler<?> receiver(class_2960 id) {
        return RECEIVERS.get(id);
    }

    /**
     * An incoming payload on the channel: decoded by the playS2C codec from the bytes and handed to
     * the receiver. False when the channel has no codec or no receiver (the payload is dropped).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(class_2960 id, byte[] bytes, Context context) {
        class_9139 codec = PayloadTypeRegistry.playS2C().codec(id);
        PlayPayloadHandler handler = receiver(id);
        if (codec == null || handler == null) return false;
        class_9129 buf = new class_9129(bytes);
        class_8710 payload = (class_8710) codec.decode(buf);
        handler.receive(payload, context);
        return true;
    }

    /** Encodes the payload with its playC2S codec and prints {@code send <channel> <hex>}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_9139 codec = PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null)
            throw new IllegalArgumentException("payload type " + id + " is not registered for playC2S");
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.method_52979(bytes);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        Out.line("send " + id + " " + hex);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** What a receiver is handed along with the payload. */
    public interface Context {
    }
}
