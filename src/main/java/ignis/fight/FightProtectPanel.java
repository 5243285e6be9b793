package ignis.fight;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Панель «Заслон»: кого бьют, кто из защитников может заслонить, их ответы и итог.
 * Состояние приходит с сервера событиями, разбираемыми в {@link #parse}.
 */
public final class FightProtectPanel {

    // типы событий панели
    static final int OPEN = 1;
    /**
     * Values of the event byte read first in parse().
     */
    static final int DECLINED = 2;
    static final int PROTECTS = 3;
    static final int NOBODY = 4;
    static final int CLOSE = 5;   // закрыли до исхода — окно гаснет без итога

    /** Сколько висит итог, прежде чем окно начнёт гаснуть (мс). */
    private static final long HOLD = 1900;
    /** Длительность угасания окна (мс). */
    private static final long FADE = 450;

    private FightProtectPanel() {
    }

    private static final class Guard {
        final UUID u;
        final String name;
        /**
         * st only moves 0→1 or 0/1→2. It never returns to 0 until the next OPEN.
         */
        int st;          // 0 — думает, 1 — отказался, 2 — вышел под удар
        long at;         // момент смены состояния

        Guard(UUID u, String name) {this.u = u;this.name = name;}
    }

    private static String aName = "";
    private static String vAcc = "";
    private static final List<Guard> guards = new ArrayList<>();
    private static Guard saver;
    private static boolean open;
    private static long openAt;
    private static long deadline;   // конец отсчёта на ответ (по часам клиента)
    /**
     * Both deadline and endAt are client clock times taken when the event arrives.
     */
    private static long endAt;      // 0 — окно открыто; иначе момент итога
    private static int result;      // 0 — ждём, 3 — заслонил, 4 — никто, 5 — закрыто без итога

    /**
     * Every event begins with a type byte and a UUID. The UUID is read even for OPEN, where it is
     * not used.
     */
    static void parse(DataInputStream in) throws IOException {
        int ev = in.readUnsignedByte();
        UUID who = uuid(in);
        long now = System.currentTimeMillis();
        switch (ev) {
            case OPEN -> {
                FightProtectPanel.uuid(in);            // атакующий: нужен только ник
                aName = in.readUTF();
                FightProtectPanel.uuid(in);            // жертва
                vAcc = in.readUTF();
                // The answer time is one unsigned byte, so 0..255 seconds.
                int secs = in.readUnsignedByte();
                int n = in.readUnsignedByte();
                guards.clear();
                for (int i = 0; i < n; i++) {
                    guards.add(new Guard(FightProtectPanel.uuid(in), in.readUTF()));
                }
                saver = null;
                result = 0;
                endAt = 0;
                openAt = now;
                deadline = now + secs * 1000L;
                open = true;
            }
            case DECLINED -> {
                Guard g = find(who);
                // Only a guard still thinking can decline. A decline after protecting is ignored.
                if (g != null && g.st == 0) {
                    g.st = 1;
                    g.at = now;
                }
            }
            case PROTECTS -> {
                Guard g = find(who);
                if (g != null) {
                    g.st = 2;
                    g.at = now;
                    saver = g;
                }
                // The outcome is set even for an unknown guard. The line then reads "Кто-то", and
                // it overrides an earlier NOBODY.
                result = PROTECTS;
                endAt = now;
            }
            case NOBODY -> {
                // не перебивает уже пришедший итог
                if (result == 0) {
                    result = NOBODY;
                    endAt = now;
                }
            }
            case CLOSE -> {
                // окно сразу начинает гаснуть, без выдержки итога
                if (open && result == 0) {
                    result = CLOSE;
                    endAt = now - HOLD;
                }
            }
        }
    }

    private static Guard find(UUID u) {
        for (Guard g : guards) {
            if (g.u.equals(u)) return g;
        }
        return null;
    }

    static void reset() {
        open = false;
        guards.clear();
    }

    static void render(class_332 ctx, class_327 tr, int sw, long now) {
        if (!open) return;
        // The window is dropped HOLD+FADE = 2350 ms after the outcome.
        if (endAt != 0 && now - endAt > HOLD + FADE) {
            open = false;
            return;
        }
        // итог так и не пришёл — страховка от повисания
        if (endAt == 0 && now > deadline + 5000) {
            open = false;
            return;
        }

        final String title = "Заслон";
        final String secs = endAt == 0
                ? Math.max(0, (deadline - now + 999) / 1000) + " с" : "";

        // главная строка и её цвет — по исходу
        final String main;
        final String sub;
        final int mainC;
        if (result == PROTECTS) {
            main = (saver != null ? saver.name : "Кто-то") + " заслоняет " + vAcc;
            sub = "встаёт под удар — две защиты";
            mainC = 0xFF9DBE84;
        } else if (result == NOBODY) {
            main = "Никто не заслонил";
            sub = aName + " бьёт " + vAcc;
            mainC = 0xFFE0503F;
        } else {
            // Zero to three dots, changing every 400 ms.
            main = "Ждём ответа о защите" + ".".repeat((int) ((now / 400) % 4));
            sub = aName + " бьёт " + vAcc + " — кто рядом, может заслонить";
            mainC = 0xFFCDBFAE;
        }

        // ширина — под подпись, ники защитников и их состояние
        int rowW = 0;
        for (Guard g : guards) {
            rowW = Math.max(rowW, tr.method_1727(g.name) + 14 + tr.method_1727("отказался"));
        }
        // Width fits the widest of the header, the main line with dots, the sub line and the guard
        // rows. "88 с" reserves a two-digit timer, and "отказался" is the longest status.
        final int W = Math.max(Math.max(tr.method_1727(title) + 16 + tr.method_1727("88 с") + 20,
                tr.method_1727(main + "...") + 20), Math.max(tr.method_1727(sub) + 20, rowW + 20));
        final int H = 50 + (guards.isEmpty() ? 0 : guards.size() * 11 + 4);
        final int x = (sw - W) / 2;
        final int y = FightQueue.bottom + 50;

        // Fades in over 180 ms. After HOLD it fades out linearly over FADE.
        float alpha = Math.min(1f, (now - openAt) / 180f);
        if (endAt != 0 && now - endAt > HOLD) {
            alpha *= Math.max(0f, 1f - (now - endAt - HOLD) / (float) FADE);
        }
        // FightDraw.alpha is shared alpha. It is set only after the early returns and must be reset to
        // 1 at the end.
        FightDraw.alpha = alpha;

        FightDraw.panel(ctx, x, y, W, H);
        FightDraw.text(ctx, tr, title, x + 10, y + 9, 0xFFE0D2C2);
        if (!secs.isEmpty()) {
            boolean late = deadline - now < 3000;
            FightDraw.text(ctx, tr, secs, x + W - 10 - tr.method_1727(secs), y + 9,
                    late ? 0xFFF0B45E : 0xFF8D7E72);
        }
        FightDraw.rule(ctx, x + 6, x + W - 6, y + 21);

        // главная строка в момент итога коротко увеличивается; при закрытии без итога — нет
        long vt = endAt == 0 ? -1 : now - endAt;
        // Scale starts at 1.3 at the outcome and eases back cubically over 130 ms. At vt = 65 it
        // is 1 + 0.3·0.125 = 1.0375. y shifts up by (k-1)·4.
        float k = vt < 0 || result == CLOSE ? 1f
                : 1f + 0.30f * (float) Math.pow(1f - Math.min(1f, vt / 130f), 3);
        FightDraw.textK(ctx, tr, main, x + 10, y + 27 - (k - 1f) * 4f, mainC, k, true);
        FightDraw.text(ctx, tr, sub, x + 10, y + 39, 0xFF8D7E72);

        // строки защитников: ник слева, состояние справа
        int ry = y + 53;
        for (Guard g : guards) {
            String st;
            int c;
            if (g.st == 2) {
                st = "заслоняет";
                c = 0xFF9DBE84;
            } else if (g.st == 1) {
                st = "отказался";
                c = 0xFFC9776A;
            } else if (endAt != 0) {
                st = "";
                c = 0;
            } else {
                st = "думает" + ".".repeat((int) ((now / 400) % 4));
                c = 0xFF8D7E72;
            }
            FightDraw.text(ctx, tr, g.name, x + 10, ry, g.st == 1 ? 0xFF8D7E72 : 0xFFCDBFAE);
            if (!st.isEmpty()) {
                // Thinking rows align to the width of "думает...", so the animated dots don't move
                // the text start.
                FightDraw.text(ctx, tr, st, x + W - 10 - tr.method_1727(g.st == 0 ? "думает..." : st), ry, c);
            }
            ry += 11;
        }

        FightDraw.alpha = 1f;
    }

    /**
     * The UUID is two longs, most significant first.
     */
    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }
}
