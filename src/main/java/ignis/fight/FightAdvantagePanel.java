/*
 * Draws a role-play advantage request panel above the fight bar and sends the finished request
 * through FightNet. Every choice lives in static fields that persist between frames. toggle resets
 * them when the panel opens, and render redraws it each frame and registers click handlers through
 * FightHud.hit. Those handlers change the fields, and the next frame shows the change. pick
 * finishes target selection after the participant button has set picking. The panel closes itself
 * when the request is sent or cancelled, or when a frame finds it is not the player's turn phase.
 */
package ignis.fight;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Ролевое преимущество. Плашка над полосой боевого окна для запроса: кому, к чему
 * (атака, защита, побег — одно или несколько), какие кости, на сколько ±, тратит ли ход
 * и на какой срок.
 */
final class FightAdvantagePanel {
	/** Открыта ли плашка и ждёт ли она клика по участнику. */
	static boolean open, picking;

	/** Где плашка нарисована и когда. */
	static int left, topY;
	static long drawnAt;

	/** Кому ставится; {@code null} — себе. */
	static UUID target;

	/**
	 * mask is a bit set indexed like WHAT (bit 0 attack, bit 1 defence, bit 2 escape). value is
	 * the signed modifier, and every handler keeps it nonzero. dur is an index into DURS.
	 */
	static int mask = 1, value = 1, dur = 1;
	static boolean special;

	/** Тратит ли запрос ход. */
	static boolean costTurn = true;

	private FightAdvantagePanel() {
	}

	/**
	 * Opening restores every default and closes the throw panel. Closing leaves the fields as they
	 * are, since the next opening resets them anyway.
	 */
	static void toggle() {
		open = !open;
		picking = false;
		if (open) {
			target = null;
			mask = 1;
			value = 1;
			dur = 1;
			special = false;
			costTurn = true;
			FightThrowPanel.close();
		}
	}

	/**
	 * Потолок ±: 6 с тратой хода, 3 без; для спец. костей 3 и 1 соответственно.
	 */
	static int max() {
		// For example, special dice without spending the turn give a cap of 1, so only +1 or −1
		// can be chosen.
		return costTurn ? (special ? 3 : 6) : (special ? 1 : 3);
	}

	/**
	 * Runs after any change that can lower the cap. For example, value 5 becomes 3 when special
	 * dice are chosen while spending the turn, and −6 becomes −3.
	 */
	private static void clamp() {
		int m = max();
		value = Math.max(-m, Math.min(m, value));
		if (value == 0) value = 1; // ноль — не эффект
	}

	/** Принимает цель кликом по участнику, если плашка ждёт выбора. */
	static boolean pick(UUID u) {
		// Returning false lets the caller handle the click in the usual way when the panel is not
		// waiting for a target.
		if (!open || !picking || u == null) return false;
		target = u;
		picking = false;
		FightSounds.now("tick", 1.6f, 0.25f);
		return true;
	}

	// --- рисование ----------------------------------------------------------

	static void render(class_332 ctx, class_310 mc, class_327 tr, FightState.State s, int sw) {
		if (!open) return;
		if (!s.myTurn() || s.phase != FightState.PH_TURN) {
			// не мой ход или не та фаза — плашка закрывается
			picking = false;
			open = false;
			return;
		}
		// The width starts at 312 and grows when the 74-pixel label column, the widest button row
		// and a 10-pixel margin need more room. The height fits six rows plus the bottom buttons.
		int W = Math.max(312, 74 + widest(tr) + 10), H = 168;
		int x = (sw - W) / 2, y = FightBar.top - 14 - H;
		// The position and time are recorded on every frame the panel is drawn.
		left = x;
		topY = y;
		drawnAt = System.currentTimeMillis();
		FightDraw.panel(ctx, x, y, W, H);

		FightDraw.text(ctx, tr, "Ролевое преимущество", x + 10, y + 9, FightDraw.TITLE);
		String r = "п. 1.7";
		FightDraw.text(ctx, tr, r, x + W - 10 - tr.method_1727(r), y + 9, FightDraw.DIM);
		FightDraw.rule(ctx, x + 6, x + W - 6, y + 21);

		int lx = x + 10, bx = x + 74, ry = y + 27;

		// кому
		FightDraw.text(ctx, tr, "Кому", lx, ry + 4, FightDraw.TEXT);
		int w1 = btn(ctx, tr, "Себе", bx, ry, target == null && !picking, () -> {
			target = null;
			picking = false;
		});
		String tn = picking ? "кликните по участнику"
				: target == null ? "Участнику" : FightHud.name(s, target);
		// имя обрезается до 150 пикселей
		btn(ctx, tr, tr.method_27523(tn, 150), bx + w1 + 4, ry, target != null || picking,
				() -> picking = true);
		ry += 20;

		// к чему
		FightDraw.text(ctx, tr, "К чему", lx, ry + 4, FightDraw.TEXT);
		int cx = bx;
		for (int i = 0; i < 3; i++) {
			int bit = 1 << i;
			// The bit is captured per iteration. Deselecting the only chosen item would leave mask
			// at 0, so it falls back to that same item.
			cx += btn(ctx, tr, WHAT[i], cx, ry, (mask & bit) != 0, () -> {
				mask ^= bit;
				if (mask == 0) mask = bit; // хотя бы один пункт остаётся выбранным
			}) + 4;
		}
		ry += 20;

		// природа
		FightDraw.text(ctx, tr, "Кости", lx, ry + 4, FightDraw.TEXT);
		int w2 = btn(ctx, tr, "физические", bx, ry, !special, () -> {
			special = false;
			clamp();
		});
		btn(ctx, tr, "спец.", bx + w2 + 4, ry, special, () -> {
			special = true;
			clamp();
		});
		ry += 20;

		// на сколько
		FightDraw.text(ctx, tr, "Сколько", lx, ry + 4, FightDraw.TEXT);
		// The minus button skips zero, so +1 steps straight to −1. Negative values are drawn in
		// red and labelled as a hindrance.
		int wm = btn(ctx, tr, "\u2212", bx, ry, false, () -> {
			value--;
			if (value == 0) value = -1;
			clamp();
		});
		String v = (value > 0 ? "+" : "") + value;
		FightDraw.outlined(ctx, tr, v, bx + wm + 8, ry + 4, value > 0 ? FightDraw.ACTIVE_TEXT : FightDraw.RED);
		int vx = bx + wm + 8 + Math.max(16, tr.method_1727(v) + 6);
		btn(ctx, tr, "+", vx, ry, false, () -> {
			value++;
			if (value == 0) value = 1;
			clamp();
		});
		FightDraw.text(ctx, tr, "до ±" + max() + (value < 0 ? " · помеха" : ""), vx + 22, ry + 4, FightDraw.DIM);
		ry += 20;

		// ход: да или нет
		FightDraw.text(ctx, tr, "Ход", lx, ry + 4, FightDraw.TEXT);
		int w3 = btn(ctx, tr, "тратит ход", bx, ry, costTurn, () -> {
			costTurn = true;
			clamp(); // потолок зависит от траты хода
		});
		btn(ctx, tr, "без траты хода", bx + w3 + 4, ry, !costTurn, () -> {
			costTurn = false;
			clamp();
		});
		ry += 20;

		// срок
		FightDraw.text(ctx, tr, "Срок", lx, ry + 4, FightDraw.TEXT);
		cx = bx;
		for (int i = 0; i < 3; i++) {
			// The lambda needs its own copy of the loop index.
			int d = i;
			cx += btn(ctx, tr, DURS[i], cx, ry, dur == i, () -> dur = d) + 4;
		}
		ry += 22;

		int bw = (W - 20 - 4) / 2;
		button(ctx, tr, "Запросить", x + 10, ry, bw, true, () -> {
			// When no target is set (meaning "to self"), it is resolved to the local player's UUID
			// only at send time.
			UUID t = target != null ? target : mc.field_1724.method_5667();
			FightNet.advantage(t, mask, special, value, costTurn, dur);
			picking = false;
			open = false;
		});
		button(ctx, tr, "Отмена", x + 10 + bw + 4, ry, bw, false, () -> {
			picking = false;
			open = false;
		});
	}

	private static final String[] DURS = {"бросок", "до след. круга", "весь бой"};
	private static final String[] WHAT = {"атака", "защита", "побег"};

	/** Ширина самого широкого ряда кнопок плашки. */
	private static int widest(class_327 tr) {
		int what = 0, dur = 0;
		// Each button in a row counts its text width, 12 of padding and a 4-pixel gap. The 150 is
		// the cap on the truncated participant name, and the value row measures the longest cap
		// text.
		for (String w : WHAT) what += tr.method_1727(w) + 12 + 4;
		for (String d : DURS) dur += tr.method_1727(d) + 12 + 4;
		int who = tr.method_1727("Себе") + 12 + 4 + 150 + 12;
		int bones = tr.method_1727("физические") + 12 + 4 + tr.method_1727("спец.") + 12;
		int turn = tr.method_1727("тратит ход") + 12 + 4 + tr.method_1727("без траты хода") + 12;
		int howMuch = tr.method_1727("\u2212") + 12 + 8 + 22
				+ tr.method_1727("+") + 12 + 8 + tr.method_1727("до ±6 · помеха");
		return Math.max(Math.max(Math.max(what, dur), Math.max(who, bones)), Math.max(turn, howMuch));
	}

	private static int btn(class_332 ctx, class_327 tr, String label, int x, int y, boolean on, Runnable run) {
		// Buttons are sized to their label plus 12 pixels, are 16 pixels tall, and their hit ids
		// are built from the label.
		int w = tr.method_1727(label) + 12;
		boolean hov = FightHud.hover(x, y, w, 16);
		int st = hov ? 1 : 0;
		FightSkin.button(ctx, x, y, w, 16, st);
		if (on) FightDraw.outline(ctx, x, y, w, 16, FightDraw.ACTIVE);
		FightDraw.textK(ctx, tr, label, x + 6, y + 4,
				on ? FightDraw.ACTIVE_TEXT : FightSkin.buttonText(st), 1f, true);
		FightHud.hit("adv_" + label, x, y, w, 16, run);
		return w;
	}

	private static void button(class_332 ctx, class_327 tr, String label, int x, int y, int w,
			boolean primary, Runnable run) {
		boolean hov = FightHud.hover(x, y, w, 16);
		// Primary buttons use skin states 3 and 4, the others 0 and 1, with the higher state in
		// each pair shown while hovered.
		int st = primary ? (hov ? 4 : 3)
				: (hov ? 1 : 0);
		FightSkin.button(ctx, x, y, w, 16, st);
		FightDraw.textK(ctx, tr, label, x + (w - tr.method_1727(label)) / 2f, y + 4,
				FightSkin.buttonText(st), 1f, true);
		FightHud.hit("adv_btn_" + label, x, y, w, 16, run);
	}
}
