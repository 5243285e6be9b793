// Stand-in for playerAnimator's EmotecraftGsonCodec: reads an Emotecraft JSON clip (name, emote.endTick > 0, emote.moves).
package dev.kosmx.playerAnim.minecraftApi.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public final class EmotecraftGsonCodec {
    public static final EmotecraftGsonCodec INSTANCE = new EmotecraftGsonCodec();

    private EmotecraftGsonCodec() {}

    public List<KeyframeAnimation> decode(InputStream in) throws IOException {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject em = root.getAsJsonObject("emote");
        if (em == null || !em.has("endTick") || !em.has("moves") || !em.get("moves").isJsonArray())
            throw new JsonParseException("not an emote: emote.endTick and emote.moves are needed");
        int end = em.get("endTick").getAsInt();
        if (end <= 0) throw new JsonParseException("endTick must be bigger than 0");
        boolean loop = em.has("isLoop") && em.get("isLoop").getAsBoolean();
        // Only the end tick, loop flag and name are kept, and the moves are checked but never
        // read, unlike playerAnimator, which builds keyframes from them.
        KeyframeAnimation a = new KeyframeAnimation(end, loop);
        if (root.has("name")) a.extraData.put("name", root.get("name").getAsString());
        return List.of(a);
    }
}
