package ignis.fight;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/** Test helper: builds server packets byte by byte (../shared/protocol.md), big-endian. */
final class Pkt {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    static Pkt type(int t) { return new Pkt().u8(t); }

    Pkt u8(int v) { return io(() -> out.writeByte(v)); }
    Pkt u16(int v) { return io(() -> out.writeShort(v)); }
    Pkt i32(int v) { return io(() -> out.writeInt(v)); }
    Pkt f32(float v) { return io(() -> out.writeFloat(v)); }
    Pkt f64(double v) { return io(() -> out.writeDouble(v)); }
    Pkt utf(String s) { return io(() -> out.writeUTF(s)); }
    Pkt uuid(UUID u) {
        UUID v = u == null ? new UUID(0, 0) : u;
        return io(() -> { out.writeLong(v.getMostSignificantBits()); out.writeLong(v.getLeastSignificantBits()); });
    }

    /** A type-2 state head: phase, round, timer, no reaction, opts, ring off, ranges; then {@link #entry}s. */
    static Pkt state(int phase, int round, int secLeft, int opts, int n) {
        return type(2).u8(phase).u8(round).u16(secLeft).u16(60).u8(0).uuid(null).i32(opts).u8(0).u8(0)
                .f32(3f).f32(20f).f32(14f).u8(n);
    }

    Pkt entry(UUID u, String name, int hearts, int flags) {
        return uuid(u).utf(name).u8(hearts).u8(5).u16(flags).u16(0);
    }

    /** The vote fields that close the mandatory part: no vote running. */
    Pkt noVote() { return u8(0).uuid(null).u16(0).u16(0).u8(0).u8(0).u8(0); }

    /** The same fields with a vote running: kind, who asked, 20 of 30 s left, my vote, yes count and votes needed. */
    Pkt vote(int kind, UUID by, int mine, int yes, int need) {
        return u8(kind).uuid(by).u16(20).u16(30).u8(mine).u8(yes).u8(need);
    }

    byte[] bytes() { return bytes.toByteArray(); }

    String hex() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private interface Io { void run() throws IOException; }

    private Pkt io(Io w) {
        try { w.run(); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }
}
