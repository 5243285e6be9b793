/*
 * Draws the fight HUD each frame and turns clicks into actions through rectangular hit zones that
 * are registered while drawing. render scales the pose stack by FightUi.scale and calls draw. draw
 * takes one of three branches: a started fight (queue, bars, panels, chance readout, reaction and
 * vote prompts), a lobby side panel, or, with no state, a lingering finished fight plus
 * nearby-fight and invite panels; banner, initiative list, toast and custom cursor follow. Each
 * render first copies hits into prevHits and clears hits, so click tests the zones of the latest
 * finished draw, while overHud and hitsDump read the list saved at its start. Shared statics such
 * as stackTop and reactTop are reset at the top of draw and lowered by panels in call order, so
 * that order matters.
 */
package ignis.fight;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_7532;
import net.minecraft.class_8685;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

/** HUD боя: баннер хода, инициатива, подсказки, реакции, голосования, приглашения и кнопки. */
public final class FightHud {
	/**
	 * Opaque ARGB colours (alpha byte 0xFF) shared at package level.
	 */
	static final int GOLD = 0xFFD4AA70;
	static final int TEXT = 0xFFBBAA88;
	static final int GRAY = 0xFF8A7A60;
	static final int RED = 0xFFC06060;
	static final int GREEN = 0xFF6AAA40;
	static final int DIM = 0xFF6B5B4B;
	static final int BRIGHT = 0xFFF0DCB0;
	static final int STEEL = 0xFF8FB4D8;
	static final int ORANGE = 0xFFE0904A;
	static final int MAGIC = 0xFFB98CFF;
	static final int BANNER = 0xFFF0D49A;

	/**
	 * Static-only holder; all state lives in static fields.
	 */
	private FightHud() {}

	/**
	 * HEART_* use the one-argument factory, while ICON and CURSOR_ICON name the votivefight
	 * namespace and a full texture path.
	 */
	private static final class_2960 HEART_FULL = class_2960.method_60656("hud/heart/full");
	private static final class_2960 HEART_EMPTY = class_2960.method_60656("hud/heart/container");
	static final class_2960 ICON = class_2960.method_60655("votivefight", "textures/gui/fight_icon.png");
	private static final class_2960 CURSOR_ICON = class_2960.method_60655("votivefight", "textures/gui/cursor.png");

	/**
	 * A clickable rectangle in UI coordinates plus its action. in() is half-open: with x=10 and
	 * w=20 it accepts 10 up to but not including 30, so two zones sharing an edge never both match
	 * one point.
	 */
	private record Hit(String id, int x, int y, int w, int h, Runnable run) {
		boolean in(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	/**
	 * Zones registered by the draw in progress, in draw order. click runs the first match, so a
	 * zone drawn earlier wins where zones overlap.
	 */
	private static final List<Hit> hits = new ArrayList<>();
	/** Зоны кадра прошлой отрисовки. */
	private static List<Hit> prevHits = List.of();
	/** Курсор в координатах интерфейса. */
	static double mouseX = -1;
	/**
	 * A value of -1 (or -100 when parked) lies left of and above every zone placed at non-negative
	 * coordinates, so hover and in() fail for it.
	 */
	static double mouseY = -1;
	/**
	 * While true, render keeps the mouseX and mouseY set by mouse() instead of reading the real
	 * mouse or clearing them; it also makes cursorFree true.
	 */
	private static boolean watchMouse;

	/**
	 * Current toast text; renderToast clears it to null once toastDur has passed since toastAt.
	 */
	private static String toastText;
	private static long toastAt;
	private static long toastDur;
	/** Подсказка про обзор показывается на первых трёх чужих ходах. */
	private static int hintsShown;
	/**
	 * Time the last counted turn of someone else began; draw shows the camera hint for 6000 ms
	 * after it.
	 */
	private static long hintAt;
	/**
	 * Forces cursorFree to return true.
	 */
	static boolean demoCursor;
	/**
	 * Id of a hit zone; with FightDemo.ON render moves the cursor to the centre of the last zone
	 * with that id in prevHits.
	 */
	static String demoHover;
	/**
	 * Top y of the panel stack above the bar for the current frame; draw resets it to FightBar.top
	 * - 46 and each stacked panel lowers it with Math.min, and renderToast places itself above it.
	 */
	static int stackTop = Integer.MAX_VALUE;
	/**
	 * Last started state, kept so a finished fight can still be drawn after FightState.state turns
	 * null; ghostSeen is when it was last seen started.
	 */
	private static FightState.State ghost;
	private static long ghostSeen;

	static void toast(String text) {
		toastText = text;
		toastAt = System.currentTimeMillis();
		// Duration is 1500 ms plus 40 ms per character, capped at 5000: 20 characters give 2300
		// ms, 100 characters would give 5500 and are cut to 5000. A null text gets 1500 ms, but
		// renderToast returns at once for null.
		toastDur = Math.min(5000, 1500 + 40L * (text == null ? 0 : text.length()));
	}

	/**
	 * Counts only turns that are not ours, at most three; each counted one restarts the 6-second
	 * hint window. After the third, hintAt stays fixed and the hint stops showing unless the demo
	 * is on.
	 */
	static void onTurnBanner(boolean mine) {
		if (!mine && hintsShown < 3) {
			hintsShown++;
			hintAt = System.currentTimeMillis();
		}
	}

	/**
	 * Converts screen coordinates with FightUi.toUi and pins them through watchMouse, so render
	 * does not overwrite them with the real mouse.
	 */
	static void mouse(int gx, int gy) {
		class_310 mc = class_310.method_1551();
		mouseX = FightUi.toUi(mc, gx);
		mouseY = FightUi.toUi(mc, gy);
		watchMouse = true;
	}

	static void watchOn() {
		watchMouse = true;
	}

	/**
	 * Moves the cursor far outside all zones without touching watchMouse, so the position survives
	 * the next render only while watchMouse is set.
	 */
	static void demoPark() {
		mouseX = mouseY = -100;
	}

	/**
	 * Undoes mouse(): render goes back to reading the real mouse when a screen is open, or to -1
	 * otherwise.
	 */
	static void mouseOff() {
		watchMouse = false;
		mouseX = mouseY = -1;
	}

	/** Клик по точке экрана: срабатывает первая зона под ней. */
	static boolean click(double gx, double gy) {
		class_310 mc = class_310.method_1551();
		// Same screen-to-UI conversion as mouse(), so clicks match the coordinates the zones were
		// drawn in.
		double mx = FightUi.toUi(mc, gx), my = FightUi.toUi(mc, gy);
		// Diagnostic log: the rounded point, the id of the first zone containing it or a fallback
		// string, and the zone count.
		if (FxShots.ON)
			FightFx.LOG.info("[vfstand] click {} {} → {} (зон {})",
					Math.round(mx), Math.round(my),
					hits.stream().filter(h -> h.in(mx, my)).map(Hit::id).findFirst().orElse("мимо"),
					hits.size());
		// Iterates a copy because a callback may add to or clear hits, which would break a
		// for-each over the live ArrayList with ConcurrentModificationException.
		for (Hit h : List.copyOf(hits))
			if (h.in(mx, my)) {
				h.run().run();
				// After the action runs, the click's UI x is passed to FightPortraitWindow.drag;
				// its result is ignored here.
				FightPortraitWindow.drag(mx);
				return true;
			}
		// No zone contained the point, so the caller is told nothing was hit.
		return false;
	}

	static boolean drag(double gx, double gy) {
		// Only the x coordinate is converted and forwarded; y plays no part in dragging.
		return FightPortraitWindow.drag(FightUi.toUi(class_310.method_1551(), gx));
	}

	static void release() {
		FightPortraitWindow.release();
	}

	/** Есть ли на HUD что нажимать. */
	static boolean hasClickable() {
		// True whenever any of fight state, invite or nearby info exists or the end panel is open;
		// it does not look at the registered zones.
		return FightState.state != null || FightState.invite != null
				|| FightState.nearby != null || FightEndPanel.isOpen();
	}

	public static boolean sideActive() {
		return FightState.state != null || FightState.nearby != null;
	}

	static boolean cursorFree(class_310 mc) {
		// The cursor counts as free while a position is pinned, in demo mode, or while
		// FightScreens.isChat accepts the current screen mc.field_1755.
		return watchMouse || demoCursor || FightScreens.isChat(mc.field_1755);
	}

	/**
	 * Records that this class hid the system cursor, so it only restores a hide it caused itself.
	 */
	private static boolean sysCursorHidden;

	/** Прячет системный курсор, пока рисуется свой (ещё ~150 мс после последнего кадра). */
	static void syncCursor(class_310 mc) {
		if (mc.method_22683() == null) return;
		long h = mc.method_22683().method_4490();
		// Wanted only while the custom cursor was drawn within the last 150 ms, a screen
		// (mc.field_1755) is open and mc.field_1729.method_1613() is false.
		boolean want = System.currentTimeMillis() - customCursorAt < 150
				&& mc.field_1755 != null && !mc.field_1729.method_1613();
		int mode = GLFW.glfwGetInputMode(h, GLFW.GLFW_CURSOR);
		if (want) {
			// Only a NORMAL cursor is switched to HIDDEN; other modes are left as they are, yet
			// the flag is set so a later restore is attempted.
			if (mode == GLFW.GLFW_CURSOR_NORMAL)
				GLFW.glfwSetInputMode(h, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
			sysCursorHidden = true;
		} else if (sysCursorHidden) {
			// The flag is cleared first so the restore runs once, and the mode is set back only if
			// it is still HIDDEN.
			sysCursorHidden = false;
			/** Возвращаем показ, только если мышь не захвачена. */
			if (mode == GLFW.GLFW_CURSOR_HIDDEN && !mc.field_1729.method_1613())
				GLFW.glfwSetInputMode(h, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
		}
	}

	/**
	 * Lets other classes register zones into the same list, so they take part in click, overHud
	 * and hitsDump.
	 */
	static void hit(String id, int x, int y, int w, int h, Runnable run) {
		hits.add(new Hit(id, x, y, w, h, run));
	}

	/** Есть ли под курсором HUD. Сравниваем с прошлой отрисовкой: текущая ещё не готова. */
	static boolean overHud(double mx, double my) {
		// Reads prevHits, the list frozen at the start of the latest render.
		for (Hit h : prevHits)
			if (h.in(mx, my)) return true;
		return false;
	}

	/** Зоны прошлого кадра, умноженные на {@code k}: «id x y w h;». */
	static String hitsDump(final double k) {
		// Each zone becomes "id x y w h;" with every number multiplied by k and rounded; with k=2
		// a zone "vote_yes" at 10,20 sized 30×16 yields "vote_yes 20 40 60 32;".
		StringBuilder sb = new StringBuilder();
		for (Hit h : prevHits)
			sb.append(h.id()).append(' ').append(Math.round(h.x() * k))
					.append(' ').append(Math.round(h.y() * k))
					.append(' ').append(Math.round(h.w() * k))
					.append(' ').append(Math.round(h.h() * k)).append(';');
		return sb.toString();
	}

	/** Курсор над прямоугольником? Координаты интерфейса, как в {@link #mouseX}. */
	static boolean hover(int x, int y, int w, int h) {
		// Same half-open test as Hit.in, but against the current mouseX and mouseY rather than a
		// stored zone.
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}

	/**
	 * Partial tick from tick.method_60637(false), refreshed each render and passed to FightFloats;
	 * 1 until the first render.
	 */
	static float tickDelta = 1;
	/**
	 * Time the custom cursor was last wanted; syncCursor hides the system cursor only within 150
	 * ms of it.
	 */
	private static long customCursorAt;

	static void render(class_332 ctx, class_9779 tick) {
		class_310 mc = class_310.method_1551();
		// Cleared every frame before any early return, so a hover from the last frame does not
		// linger.
		FightOutline.portraitHover = null;
		// With mc.field_1690.field_1842 set or no player, both zone lists are emptied so click and
		// overHud find nothing while nothing is drawn.
		if (mc.field_1690.field_1842 || mc.field_1724 == null) {
			hits.clear();
			prevHits = List.of();
			return;
		}
		tickDelta = tick.method_60637(false);
		// Order matters: the finished frame's zones are saved for overHud and demoHover before the
		// list is cleared for the new frame.
		prevHits = List.copyOf(hits);
		hits.clear();
		/** При открытом экране берём позицию настоящей мыши. */
		if (!watchMouse && mc.field_1755 != null) {
			// Scales the raw mouse position by the ratio of the two window sizes (the divisor is
			// at least 1, so a zero size cannot divide by zero), then converts to UI coordinates.
			double gx = mc.field_1729.method_1603() * mc.method_22683().method_4486()
					/ Math.max(1, mc.method_22683().method_4480());
			double gy = mc.field_1729.method_1604() * mc.method_22683().method_4502()
					/ Math.max(1, mc.method_22683().method_4507());
			mouseX = FightUi.toUi(mc, gx);
			mouseY = FightUi.toUi(mc, gy);
		} else if (!watchMouse) {
			// No screen open and nothing pinned: -1 keeps every hover test false.
			mouseX = mouseY = -1;
		}
		if (FightDemo.ON && demoHover != null) {
			mouseX = mouseY = -100;
			// Starts parked at -100; the loop does not break, so when several zones share the id
			// (react_pass is used twice) the last one drawn wins, and none leaves it parked.
			for (Hit h : prevHits)
				if (h.id().equals(demoHover)) {
					mouseX = h.x() + h.w() / 2.0;
					mouseY = h.y() + h.h() / 2.0;
				}
		}
		// Push, scale and draw in try/finally so the matrix stack stays balanced even if draw
		// throws.
		float k = FightUi.scale(mc);
		ctx.method_51448().method_22903();
		ctx.method_51448().method_22905(k, k, 1f);
		try {
			draw(ctx, mc, FightUi.width(mc), FightUi.height(mc));
		} finally {
			ctx.method_51448().method_22909();
		}
	}

	/** Верх ванильной панели в координатах интерфейса. */
	private static int vanillaTop(class_310 mc) {
		// 80 pixels above the bottom of the method_4502 height, in UI units: a height of 480 at
		// scale 2 gives 200.
		return (int) ((mc.method_22683().method_4502() - 80) / FightUi.scale(mc));
	}

	/**
	 * Top of the reaction panel this frame, or MAX_VALUE when none; renderReaction runs before
	 * renderVote so the vote prompt can sit above it.
	 */
	private static int reactTop = Integer.MAX_VALUE;

	/**
	 * Cursor position captured while a screen is open, for drawLateCursor; lateAt 0 means nothing
	 * is pending.
	 */
	private static long lateAt;
	private static double lateX, lateY;

	static int barStyle;
	/** Цель выбора — всадник (конь под ним). */
	private static boolean pickMount;

	private static void draw(class_332 ctx, class_310 mc, int sw, int sh) {
		long now = System.currentTimeMillis();
		class_327 tr = mc.field_1772;
		// Runs once per frame before anything is drawn.
		FightSounds.frame();

		FightState.State s = FightState.state;
		reactTop = Integer.MAX_VALUE;
		// Resets per frame; bannerY defaults to a third of the height and moves to 60 below the
		// queue when a queue is drawn.
		stackTop = FightBar.top - 46;
		int bannerY = sh / 3;
		// Drawn first, so all other HUD parts cover the floats.
		FightFloats.render(ctx, mc, tr, tickDelta, now);

		if (s != null && s.started()) {
			// Keeps the state so the fight can still be shown briefly after it ends.
			ghost = s;
			ghostSeen = now;
			FightTactical.hover(mc, s);
			// In freecam nothing counts as our turn, so own-turn panels hide and a return hint
			// appears instead.
			boolean free = !FightCamera.freecam(mc);
			boolean watcher = s.watcher();
			boolean mine = s.myTurn() && free;
			if (FightTactical.active()) FightTacticalHud.world(ctx, mc, tr, s, sw, sh, now);
			int qBottom = FightQueue.render(ctx, mc, tr, s, sw, now);
			bannerY = qBottom + 60;
			FightPortraitWindow.render(ctx, mc, tr, sw);
			// These notes are exclusive of each other and sit just under the queue at qBottom + 6.
			if (s.paused())
				note(ctx, tr, "Бой на паузе — правит модератор " + s.pausedBy, sw / 2, qBottom + 6);
			else if (s.pending())
				note(ctx, tr, "Встанете в очередь в конце круга", sw / 2, qBottom + 6);
			else if (!free && !watcher && (s.myTurn() || s.canReact()))
				note(ctx, tr, (s.myTurn() ? "Ваш ход" : "Можно ответить") + " · свободная камера — "
						+ freecamKey(mc) + ", чтобы вернуться", sw / 2, qBottom + 6);
			FightEdit.render(ctx, mc, tr, sw, qBottom + 28);
			// Own-turn panels need a turn and no freecam; otherwise a participant who is not
			// watching gets FightBar.renderOther.
			if (mine) FightBar.renderMine(ctx, mc, tr, s, sw, now);
			if (mine) FightAdvantagePanel.render(ctx, mc, tr, s, sw);
			if (mine) FightThrowPanel.render(ctx, mc, tr, s, sw);
			if (mine) FightThrowPanel.world(ctx);
			else if (free && !watcher) FightBar.renderOther(ctx, mc, tr, s, sw, now);
			// Open panels raise stackTop so the vote prompt and toast can go above them.
			if (mine && FightAdvantagePanel.open)
				stackTop = Math.min(stackTop, FightAdvantagePanel.topY);
			if (mine && FightThrowPanel.open)
				stackTop = Math.min(stackTop, FightThrowPanel.topY);
			FightThrowArea.hud(ctx, mc, s, now);
			if (mine) renderChance(ctx, mc, tr, s, sw, sh);
			// Depends only on the turn being ours, so it also draws in freecam.
			if (s.myTurn()) FightRp.render(ctx, mc, tr, s);
			FightRolls.render(ctx, mc, tr, sw, FightBar.top, now);
			// The vote prompt is drawn for everyone; reactions need the normal camera.
			if (s.canReact() && free) renderReaction(ctx, mc, tr, s, sw, now);
			renderVote(ctx, mc, tr, s, sw, now);
			// The camera hint needs FightCamera.wantsWatch, no tactical view and the 6 s window
			// after hintAt, unless the demo is on.
			if (FightCamera.wantsWatch() && !FightTactical.active()
					&& (now - hintAt < 6000 || FightDemo.ON))
				note(ctx, tr, "ПКМ + мышь — повернуть · колесо — ближе", sw / 2,
						qBottom + 6);
		} else if (s != null) {
			// A lobby is not a started fight, so nothing is kept for an after-image.
			ghost = null;
			renderLobby(ctx, mc, tr, s, sw, sh);
		} else {
			/** Закончившийся бой ещё рисуется, пока открыта панель итогов или доигрываются броски. */
			FightState.State g = ghost;
			// The ended fight stays while the end panel is open, or while rolls are still playing
			// and less than 3 s have passed since it was last seen started.
			if (g != null && (FightEndPanel.isOpen()
					|| FightRolls.live(now) && now - ghostSeen < 3000)) {
				bannerY = FightQueue.render(ctx, mc, tr, g, sw, now, false) + 60;
				FightRolls.render(ctx, mc, tr, sw, FightBar.top, now);
			} else ghost = null;
			FightState.Nearby nb = FightState.nearby;
			/** Сведения о соседнем бое старше 4 с считаем устаревшими. */
			if (nb != null && now - nb.at > 4000 && !FightDemo.ON)
				nb = FightState.nearby = null;
			if (nb != null) {
				renderNearby(ctx, mc, tr, nb, sw, sh);
				if (nb.canStop()) renderStop(ctx, mc, tr, nb, sw, now);
			}
			FightState.Invite iv = FightState.invite;
			// An expired invite is removed from FightState as well, unless the demo is on.
			if (iv != null && iv.leftMs() <= 0 && !FightDemo.ON)
				iv = FightState.invite = null;
			if (iv != null) renderInvite(ctx, mc, tr, iv, sw, now);
		}

		// Banner and initiative follow the queue's position; the initiative list starts 26 below
		// the banner.
		renderBanner(ctx, tr, sw, bannerY, now);
		renderInitiative(ctx, tr, sw, bannerY + 26, now);
		renderToast(ctx, tr, sw, sh, now);

		FightFloats.renderEdge(ctx, sw, sh, now);
		// Cursor last, so it is drawn over every other HUD element.
		cursor(ctx, mc, s, now);
	}

	/** Свой курсор 8×8: в тактике и на панели итогов. */
	private static void cursor(class_332 ctx, class_310 mc, FightState.State s, long now) {
		// Operator precedence: wanted for (a started fight in tactical view) or (the end panel
		// shown), and in both cases only with a free cursor at a non-negative position.
		boolean want = (s != null && s.started() && FightTactical.active() || FightEndPanel.shown())
				&& cursorFree(mc) && mouseX >= 0;
		if (!want) return;
		// Stamped before syncCursor, so its 150 ms check sees the cursor as wanted.
		customCursorAt = now;
		/** Поверх открытого экрана курсор дорисуется позже, в {@link #drawLateCursor}. */
		if (mc.field_1755 != null) {
			lateX = mouseX;
			lateY = mouseY;
			lateAt = now;
		} else {
			FightDraw.blit(ctx, CURSOR_ICON, (float) mouseX, (float) mouseY,
					8f, 8f, 0, 0, 8, 8, 8, 8);
		}
		// Refreshes the system-cursor hide on every frame the custom cursor is wanted.
		syncCursor(mc);
	}

	static void drawLateCursor(class_332 ctx) {
		// Draws only within 150 ms of the capture and sets lateAt back to 0, so each capture is
		// drawn at most once.
		if (lateAt == 0 || System.currentTimeMillis() - lateAt > 150) return;
		lateAt = 0;
		class_310 mc = class_310.method_1551();
		// With mc.field_1690.field_1842 set the cursor is skipped, except while the end panel is
		// shown.
		if (mc.field_1690.field_1842 && !FightEndPanel.shown()) return;
		float k = FightUi.scale(mc);
		ctx.method_51448().method_22903();
		// Shifted 500 along z before scaling, so the cursor sits in front of the open screen's
		// content.
		ctx.method_51448().method_46416(0f, 0f, 500f);
		ctx.method_51448().method_22905(k, k, 1f);
		try {
			FightDraw.blit(ctx, CURSOR_ICON, (float) lateX, (float) lateY,
					8f, 8f, 0, 0, 8, 8, 8, 8);
		} finally {
			ctx.method_51448().method_22909();
		}
	}

	/** Короткое сообщение поверх интерфейса. */
	private static void renderToast(class_332 ctx, class_327 tr, int sw, int sh, long now) {
		if (toastText == null) return;
		long f = now - toastAt;
		if (f > toastDur) {
			toastText = null;
			return;
		}
		// Fades over the last 400 ms: with toastDur 2300 and f 2100, alpha is (2300 - 2100) / 400
		// = 0.5.
		FightDraw.alpha = f > toastDur - 400 ? Math.max(0f, (toastDur - f) / 400f) : 1f;
		int w = tr.method_1727(toastText) + 14, x = (sw - w) / 2;
		/** В бою — над баром и стеком панелей. */
		int y = FightBar.inFight() ? Math.min(FightBar.top - 100, stackTop - 22) : sh / 2 + 30;
		FightDraw.panel(ctx, x, y, w, 16);
		FightDraw.text(ctx, tr, toastText, x + 7, y + 4, 0xFFCDBFAE);
		// FightDraw.alpha is shared, so it is reset, otherwise later drawing would stay faded.
		FightDraw.alpha = 1f;
	}

	/** Шанс удара по цели под прицелом или курсором. */
	private static void renderChance(class_332 ctx, class_310 mc, class_327 tr, FightState.State s, int sw, int sh) {
		// Returns when atkBonus is at or below -1000 (chanceFor checks the same) or the phase is
		// not PH_TURN.
		if (s.atkBonus <= -1000 || s.phase != FightState.PH_TURN) return;
		boolean tac = FightTactical.active();
		boolean card = false;
		class_1657 t;
		/** Курсор на карточке очереди — шанс считаем к ней. */
		if (FightQueue.aimCard != null && mc.field_1687 != null) {
			t = mc.field_1687.method_18470(FightQueue.aimCard);
			card = true;
		} else if (tac) t = FightTactical.hoverActor;
		else {
			// Pick range is the spell's range when a spell is aimed, otherwise the largest of
			// special, ranged and melee.
			FightInput.Pick p = FightInput.pick(mc, s,
					SpellAim.active() ? SpellAim.pickRange(s) : Math.max(Math.max(s.special, s.ranged), s.melee));
			t = p == null ? null : p.target();
			pickMount = p != null && p.mount();
		}
		// The mount flag applies only to world or tactical targets, never to queue cards, and is
		// off when SpellAim.unseatAim is true.
		boolean mount = !card && (tac ? FightTactical.hoverMount : pickMount)
				&& !SpellAim.unseatAim();
		pickMount = false;
		Chance c = chanceFor(mc, s, t, mount);
		if (c == null) return;
		// Tactical and card targets put the text beside the cursor; otherwise it is centred 12
		// below mid-screen.
		boolean atMouse = tac || card;
		String txt = c.pct() + "%";
		// Width is (text width - 1) × 2 because the percentage is drawn at scale 2.
		float w = (tr.method_1727(txt) - 1) * 2f, x = atMouse ? (float) mouseX + 14 : sw / 2f - w / 2, y = atMouse ? (float) mouseY + 8 : sh / 2f + 12;
		FightDraw.outlined(ctx, tr, txt, x, y, c.ok() ? 0xFFF0B45E : 0xFF8D7E72, 2f);
		// A mount target with no other reason is labelled "конь".
		if (mount && c.why().isEmpty()) c = new Chance(c.pct(), c.ok(), "конь");
		boolean why = !c.why().isEmpty() && !card;
		if (why)
			FightDraw.outlined(ctx, tr, c.why(),
					atMouse ? x : sw / 2f - (tr.method_1727(c.why()) - 1) / 2f, y + 18, 0xFF8D7E72);
		// t cannot be null here, because chanceFor returns null for a null target.
		String[] area = FightThrowArea.hint(s, t.method_5667());
		if (area != null) {
			// The area hint goes 18 below the percentage, or 29 when a reason line sits between
			// them.
			float ax = atMouse ? x : sw / 2f - (tr.method_1727(area[0] + area[1]) - 1) / 2f,
					ay = y + (why ? 29 : 18);
			FightDraw.outlined(ctx, tr, area[0], ax, ay, 0xFFE0503F);
			FightDraw.outlined(ctx, tr, area[1], ax + tr.method_1727(area[0]), ay, 0xFFCDBFAE);
		}
	}

	/**
	 * pct is the hit chance, ok says the target can be hit now, and why holds the blocking reason,
	 * empty when none.
	 */
	record Chance(int pct, boolean ok, String why) {}

	static Chance chanceFor(class_310 mc, FightState.State s, class_1657 t) {
		return chanceFor(mc, s, t, false);
	}

	static Chance chanceFor(class_310 mc, FightState.State s, class_1657 t, boolean mount) {
		// No chance for a missing state, an atkBonus at or below -1000, no target, no player, or
		// yourself as target.
		if (s == null || s.atkBonus <= -1000 || t == null || mc.field_1724 == null || t == mc.field_1724) return null;
		FightState.Entry te = s.find(t.method_5667());
		if (te != null && te.down()) return null;
		boolean spell = SpellAim.active() && SpellAim.spell != null;
		/** Для небоевых заклинаний шанс не показываем. */
		if (spell && !SpellAim.spell.hostile()) return null;
		// Targets without a known defence bonus get no readout.
		Integer def = s.defBonus.get(t.method_5667());
		if (def == null) return null;
		double dist = mc.field_1724.method_5739(t);
		// Within 3.0 by FightTactical.reachDist counts as reach, which changes weapon choice and
		// line-of-sight below.
		boolean reach = FightTactical.reachDist(mc.field_1724, t) <= 3.0;
		boolean thr = SpellAim.throwing();
		FightState.Tech tk = SpellAim.tech();
		boolean seat = tk != null && tk.unseat();
		// A tech decides magic and bow outright; without one, magic means not throwing and a spell
		// or magicOn, and ranged means throwing, or a ranged weapon while not magic and out of
		// reach.
		boolean magic = tk != null ? tk.magic() : !thr && (spell || s.magicOn());
		boolean ranged = tk != null ? tk.bow() : thr || !magic && !reach && s.rangedWeapon();
		// Base is the magic or normal attack bonus, plus the tech's atk, plus 1 for the dragon
		// spark spell.
		int a = (magic ? s.matkBonus : s.atkBonus) + (tk != null ? tk.atk() : 0)
				+ (spell && SpellAim.spell.kind() == FightState.SK_DRAGON_SPARK ? 1 : 0);
		// +1 for ranged attacks from rangedBonusFrom or farther while mc.field_1724.method_5854()
		// is null; when s.v14 is set this needs bowMods.
		if (!thr && ranged && (!s.v14 || s.bowMods()) && dist >= s.rangedBonusFrom
				&& mc.field_1724.method_5854() == null)
			a++;
		// With v14 and bowMods, close ranged shots within rangedPenaltyTo lose rangedPenalty.
		if (s.v14 && s.bowMods() && !thr && ranged && dist <= s.rangedPenaltyTo)
			a -= s.rangedPenalty;
		// The shield counts only when the target is not the mount and the tech does not unseat.
		int pct = chance(a, def, !mount && !seat ? FightState.shieldOf(t.method_5667()) : 0);
		// These fail cases keep the computed percentage but mark it not ok with a reason.
		if (seat && (te == null || !te.mounted())) return new Chance(pct, false, "не верхом");
		if (tk != null && tk.bow() && reach) return new Chance(pct, false, "вплотную");
		if (!thr && ranged && !reach && s.noArrows()) return new Chance(pct, false, "нет стрел");
		// For unseating, reach is measured with SpellAim.unseatReach instead.
		if (seat) reach = SpellAim.unseatReach(mc, t) <= 3.0;
		// Being in reach counts as seen even when mc.field_1724.method_6057(t) is false.
		boolean seen = reach || mc.field_1724.method_6057(t);
		// A magic or tech-less spell that is not thrown uses spellRange when positive, else the
		// larger of special and 14; otherwise magic uses special, ranged uses ranged, and melee
		// uses 3.0.
		double range = spell && (tk == null || tk.magic()) && !thr ? s.spellRange > 0 ? s.spellRange : Math.max(s.special, 14f)
				: magic ? s.special : ranged ? s.ranged : 3.0;
		// Dragon tail needs line of sight and reach within melee + 0.05, and skips the general
		// range test.
		boolean inR = spell && SpellAim.spell.kind() == FightState.SK_DRAGON_TAIL
				? mc.field_1724.method_6057(t) && FightTactical.reachDist(mc.field_1724, t) <= s.melee + 0.05
				: seen && (reach || dist <= range + 0.05);
		// An unseen target reports "за стеной"; an out-of-range one reports the distance;
		// otherwise the reason is empty.
		return new Chance(pct, inR,
				!seen ? "за стеной"
						: !inR ? "далеко · " + FightDraw.fmtBl(dist) + " бл" : "");
	}

	/** Доля побед d12+a над d12+b в процентах, ничьи не в счёт; при щите броски не выше него не проходят. */
	static int chance(int a, int b, int shield) {
		// Counts all 144 pairs of two d12 rolls. With a=2, b=0 and no shield there are 89 wins and
		// 10 ties, so 89/134 rounds to 66%.
		int win = 0, tie = 0;
		for (int x = 1; x <= 12; x++)
			for (int y = 1; y <= 12; y++)
				if (shield <= 0 || x + a > shield) {
					if (x + a > y + b) win++;
					else if (x + a == y + b) tie++;
				}
		// 50 when every pair ties, which also keeps the division from hitting zero.
		return tie >= 144 ? 50 : Math.round(100f * win / (144 - tie));
	}

	/** Центральный баннер: начало боя, смена хода, конец. */
	private static void renderBanner(class_332 ctx, class_327 tr, int sw, int y, long now) {
		FightState.Banner b = FightState.banner;
		if (b == null) return;
		long f = now - b.at();
		// A banner lives 1600 ms and is then removed from FightState.
		if (f > 1600) {
			FightState.banner = null;
			return;
		}
		// The end banner is suppressed while FightState.lastEnd is set.
		if (b.kind() == 3 && FightState.lastEnd != null) return;
		class_310 mc = class_310.method_1551();
		boolean mine = mc.field_1724 != null && mc.field_1724.method_5667().equals(b.who());
		String text = switch (b.kind()) {
			case 1 -> b.text().isEmpty() ? "Бой начинается" : b.text();
			case 2 -> mine ? "Ваш ход" : "Ход: " + b.text();
			case 3 -> "Бой окончен";
			default -> b.text();
		};
		/** Чужой ход — мельче. */
		boolean small = b.kind() == 2 && !mine;
		float k = small ? 1.5f : 2.0f;
		float w = (tr.method_1727(text) - 1) * k;
		// Fade in over 200 ms, hold until 1200, fade out over 400: at f = 1400 alpha is 0.5.
		FightDraw.alpha = f < 200 ? f / 200f : f > 1200 ? Math.max(0f, 1f - (f - 1200) / 400f) : 1f;
		FightDraw.outlined(ctx, tr, text, Math.round(sw / 2f - w / 2f), y, small ? 0xFFE0D2C2 : 0xFFF0B45E, k);
		FightDraw.alpha = 1f;
	}

	/** Карта инициативы — под баннером, строки появляются по очереди. */
	private static void renderInitiative(class_332 ctx, class_327 tr, int sw, int y, long now) {
		List<FightState.InitRow> rows = FightState.initRows;
		if (rows.isEmpty()) return;
		long f = now - FightState.initAt;
		// The list lives 4200 ms and fades over the last 500 from 3700.
		if (f > 4200) {
			FightState.initRows = List.of();
			return;
		}
		FightState.State s = FightState.state;
		FightDraw.alpha = f > 3700 ? Math.max(0f, (4200 - f) / 500f) : 1f;
		String head = "Инициатива";
		FightDraw.outlined(ctx, tr, head, Math.round(sw / 2f - (tr.method_1727(head) - 1) / 2f), y, 0xFF8A7A60);
		// Row i appears at 250 + 180·i ms (row 0 at 250, row 3 at 790) and sits 11 pixels below
		// the previous one.
		for (int i = 0; i < rows.size() && f >= 250 + i * 180L; i++) {
			FightState.InitRow r = rows.get(i);
			String line = (i + 1) + ".  " + name(s, r.uuid()) + "  " + r.text();
			FightDraw.outlined(ctx, tr, line, Math.round(sw / 2f - (tr.method_1727(line) - 1) / 2f),
					y + 12 + i * 11, i == 0 ? 0xFFF0B45E : 0xFFCDBFAE);
		}
		FightDraw.alpha = 1f;
	}

	private static final class_2960 FIST = class_2960.method_60655("votivefight", "textures/gui/fist_strike.png");
	private static final class_2960 ACT_MAGIC = class_2960.method_60655("votivefight", "textures/gui/act_magic.png");
	/**
	 * Width of the side panel; side() hard-codes 188 and 191 from inside it.
	 */
	private static final int SIDE_W = 200;
	private static final int ROW_H = 16;

	/** Панель реакции вне своего хода: заслон (1), побег (2), удар вне очереди (3). */
	private static void renderReaction(class_332 ctx, class_310 mc, class_327 tr, FightState.State s, int sw, long now) {
		int kind = s.reactKind;
		// Any other reaction kind draws nothing.
		if (kind != FightState.RK_PROVOKED && kind != FightState.RK_PROTECT && kind != FightState.RK_INTERCEPT) return;
		String nm = name(s, s.reactSubject);
		// Only the first word of the name is coloured; the rest of the line follows it.
		String first = nm.contains(" ") ? nm.substring(0, nm.indexOf(' ')) : nm;
		String title, l1b, l2, yes, no;
		int firstCol;
		switch (kind) {
			case FightState.RK_PROTECT: {
				// Shows the known attack total and, when our defence bonus is known, the chance to
				// beat it.
				int atk = attackOn(s.reactSubject);
				Integer myDef = mc.field_1724 == null ? null : s.defBonus.get(mc.field_1724.method_5667());
				title = "Заслонить";
				l1b = " под ударом" + (atk > 0 ? " · удар " + atk : "");
				l2 = atk > 0 && myDef != null
						? "две защиты · отбить за него — " + saveChance(atk, myDef) + "%"
						: "две защиты: за него и за себя";
				yes = "Заслонить · ЛКМ";
				no = "Не заслонять · ПКМ";
				firstCol = 0xFFB8D0EA;
				break;
			}
			case FightState.RK_PROVOKED:
				title = "Удар вне очереди";
				l1b = " отходит из-под удара";
				l2 = "хода не тратит";
				yes = "Ударить · ЛКМ";
				no = "Отпустить · ПКМ";
				firstCol = 0xFFE0503F;
				break;
			default:
				title = "Помешать побегу";
				l1b = " уходит из боя";
				l2 = "ЛКМ по беглецу — бросок против его побега";
				yes = "Помешать · ЛКМ";
				no = "Не мешать · ПКМ";
				firstCol = 0xFFE0503F;
				break;
		}
		// Fraction of the reaction time left, clamped to 0..1; with no total it stays full.
		float frac = s.secTotal > 0 ? class_3532.method_15363(s.leftMs() / (s.secTotal * 1000f), 0f, 1f) : 1f;
		// Seconds round up, so 1200 ms shows 2 с, and text and bar turn red at 2 or less.
		int left = (int) Math.ceil(Math.max(0L, s.leftMs()) / 1000.0);
		String sec = left + " с";
		int bw1 = tr.method_1727(yes) + 16;
		int bw2 = tr.method_1727(no) + 16;
		// Width is the largest of the title row (using "10 с" as the widest timer), the icon and
		// text rows, and the two buttons with margins.
		int w = Math.max(Math.max(tr.method_1727(title) + 16 + tr.method_1727("10 с") + 20,
				44 + Math.max(tr.method_1727(first) + tr.method_1727(l1b), tr.method_1727(l2)) + 12),
				bw1 + 4 + bw2 + 20);
		int h = 84;
		int x = (sw - w) / 2;
		// Placed 14 above the bar; it records reactTop and lowers stackTop so votes and toasts
		// stack above it.
		int y = FightBar.top - 14 - h;
		reactTop = y;
		stackTop = Math.min(stackTop, y);
		FightSkin.panel(ctx, x, y, w, h);
		outlined(ctx, tr, title, x + 10, y + 9, FightSkin.bright());
		FightSkin.text(ctx, tr, sec, x + w - 10 - tr.method_1727(sec), y + 9, left <= 2 ? 0xFFE0503F : FightSkin.dim());
		FightSkin.rule(ctx, x + 6, x + w - 6, y + 21);
		if (kind == FightState.RK_PROVOKED) {
			/** Значок удара: магия, кулак (пусто или стрелковое в руке) или сам предмет. */
			class_1799 st = mc.field_1724 == null ? class_1799.field_8037 : mc.field_1724.method_6047();
			boolean fist = st.method_7960() || st.method_31574(class_1802.field_8102)
					|| st.method_31574(class_1802.field_8399) || st.method_31574(class_1802.field_8547);
			if (s.magicOn())
				ctx.method_25290(ACT_MAGIC, x + 11, y + 29, 0f, 0f, 24, 24, 24, 24);
			else if (fist)
				ctx.method_25290(FIST, x + 11, y + 29, 0f, 0f, 24, 24, 24, 24);
			else {
				ctx.method_51448().method_22903();
				ctx.method_51448().method_46416(x + 11, y + 29, 0f);
				ctx.method_51448().method_22905(1.5f, 1.5f, 1f);
				// Otherwise the held item itself is drawn at 1.5 scale.
				ctx.method_51427(st, 0, 0);
				ctx.method_51448().method_22909();
			}
		} else if (s.reactSubject != null) {
			FightSkin.inset(ctx, x + 10, y + 28, 26, 26);
			// Other kinds show the face of the player the reaction is about.
			class_7532.method_52722(ctx, skinOf(mc, s.reactSubject), x + 11, y + 29, 24);
		}
		FightSkin.text(ctx, tr, first, x + 44, y + 31, firstCol);
		FightSkin.text(ctx, tr, l1b, x + 44 + tr.method_1727(first), y + 31, FightSkin.text());
		FightSkin.text(ctx, tr, l2, x + 44, y + 43, FightSkin.dim());
		int bx = x + (w - (bw1 + 4 + bw2)) / 2;
		int by = y + 58;
		// Yes sends FightNet.react(false), no sends FightNet.pass; both are clickable zones.
		button(ctx, tr, "react", yes, bx, by, bw1, 16, true, true, () -> FightNet.react(false));
		button(ctx, tr, "react_pass", no, bx + bw1 + 4, by, bw2, 16, true, false, FightNet::pass);
		ctx.method_25294(x + 6, y + h - 7, x + 6 + Math.round((w - 12) * frac), y + h - 6,
				left <= 2 ? 0xFFC8463A : 0xFFE39224);
	}

	/** Итог последней атаки по {@code def} за 12 с, 0 — нет. */
	private static int attackOn(UUID def) {
		// Scans newest first and returns the first clash on def within 12 s with a positive attack
		// total.
		if (def == null) return 0;
		long now = System.currentTimeMillis();
		for (int i = FightRolls.clashes.size() - 1; i >= 0; i--) {
			FightRolls.Clash c = FightRolls.clashes.get(i);
			if (now - c.at <= 12000 && def.equals(c.def) && c.a != null && c.a.total() > 0)
				return c.a.total();
		}
		return 0;
	}

	/** Шанс d12+def превысить известный итог атаки, ничьи не в счёт. */
	private static int saveChance(int atk, int def) {
		// With atk 15 and def 4 only a 12 wins and an 11 ties, so 1/11 rounds to 9%.
		int win = 0, tie = 0;
		for (int y = 1; y <= 12; y++) {
			if (y + def > atk) win++;
			else if (y + def == atk) tie++;
		}
		return tie >= 12 ? 50 : Math.round(100f * win / (12 - tie));
	}

	private static void outlined(class_332 ctx, class_327 tr, String s, int x, int y, int color) {
		// Eight dark copies offset by one pixel in every direction form the outline before the
		// coloured text goes on top.
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				if (dx != 0 || dy != 0)
					ctx.method_51433(tr, s, x + dx, y + dy, 0xFF0C0806, false);
		ctx.method_51433(tr, s, x, y, color, false);
	}

	/** Помешать побегу из соседнего боя. */
	private static void renderStop(class_332 ctx, class_310 mc, class_327 tr, FightState.Nearby nb, int sw, long now) {
		String nm = "?";
		// The name of the last entry matching stopWho is used, "?" if none matches.
		for (FightState.NearEntry e : nb.entries)
			if (e.uuid().equals(nb.stopWho)) nm = e.name();
		// -1 means no known total, which makes reactButton skip its bar.
		float frac = nb.stopTotal > 0 ? class_3532.method_15363(nb.stopLeftMs() / (nb.stopTotal * 1000f), 0f, 1f)
				: -1f;
		String pass = "Не мешать";
		int pw = tr.method_1727(pass) + 16;
		int y = vanillaTop(mc) - 46;
		// extra reserves the pass button's width, so the two buttons are centred together.
		int right = reactButton(ctx, tr, "по беглецу (" + nm + ") — помешать",
				" · и вступить в бой", sw, y, frac, now, pw + 6);
		button(ctx, tr, "react_pass", pass, right + 6, y + 3, pw, 16, true, false, FightNet::pass);
	}

	/** Пульсирующая кнопка «ЛКМ …»; возвращает её правый край. */
	private static int reactButton(class_332 ctx, class_327 tr, String text, String tail, int sw, int y, float frac,
			long now, int extra) {
		// Layout: margin, key box, gap, text, optional tail, margin.
		String key = "ЛКМ";
		int kw = tr.method_1727(key) + 8;
		int tailW = tail == null ? 0 : tr.method_1727(tail);
		int w = 8 + kw + 8 + tr.method_1727(text) + tailW + 10;
		int h = 22;
		int x = (sw - w - extra) / 2;
		boolean hov = hover(x, y, w, h);
		FightSkin.button(ctx, x, y, w, h, hov ? 4 : 3);
		// Glow alpha swings between 90 and 200 along sin(now / 160), about one cycle per second,
		// and withAlpha applies it.
		int glow = withAlpha(FightSkin.active(), 90 + (int) (110.0 * (0.5 + 0.5 * Math.sin(now / 160.0))));
		ctx.method_25294(x - 1, y - 1, x + w + 1, y, glow);
		ctx.method_25294(x - 1, y + h, x + w + 1, y + h + 1, glow);
		ctx.method_25294(x - 1, y, x, y + h, glow);
		ctx.method_25294(x + w, y, x + w + 1, y + h, glow);
		FightSkin.key(ctx, x + 8, y + 5, kw, 12);
		FightSkin.buttonLabel(ctx, tr, key, x + 12, y + 7, 0);
		FightSkin.buttonLabel(ctx, tr, text, x + 8 + kw + 8, y + 7, hov ? 4 : 3);
		if (tail != null)
			FightSkin.buttonLabel(ctx, tr, tail, x + 8 + kw + 8 + tr.method_1727(text), y + 7, 2);
		if (frac >= 0f)
			ctx.method_25294(x + 3, y + h - 4, x + 3 + Math.round((w - 6) * frac), y + h - 3, FightSkin.active());
		// Always registered under "react", with no enabled check, and it sends
		// FightNet.react(false).
		hits.add(new Hit("react", x, y, w, h, () -> FightNet.react(false)));
		return x + w;
	}

	/** Голосование: мир (1), выход (2), преимущество (3). */
	private static void renderVote(class_332 ctx, class_310 mc, class_327 tr, FightState.State s, int sw, long now) {
		if (s.voteKind == 0) return;
		// Default is 74 above the bar, then moved above the reaction panel and above any advantage
		// or throw panel drawn within the last 300 ms.
		int y = FightBar.top - 12 - 24 - 10 - 28;
		if (reactTop != Integer.MAX_VALUE)
			y = Math.min(y, reactTop - 6 - 28);
		if (FightAdvantagePanel.open && now - FightAdvantagePanel.drawnAt < 300)
			y = Math.min(y, FightAdvantagePanel.topY - 6 - 28);
		if (FightThrowPanel.open && now - FightThrowPanel.drawnAt < 300)
			y = Math.min(y, FightThrowPanel.topY - 6 - 28);
		stackTop = Math.min(stackTop, y);
		float frac = s.voteTotal > 0 ? class_3532.method_15363(s.voteLeftMs() / (s.voteTotal * 1000f), 0f, 1f)
				: -1f;
		String who = name(s, s.voteBy);
		boolean peace = s.voteKind == FightState.V_PEACE;
		boolean adv = s.voteKind == FightState.V_ADVANTAGE;
		// With no vote cast yet, a yes/no prompt is shown; otherwise a status line.
		if (s.myVote == 0) {
			String q = adv ? who + " просит " + s.voteText
					: peace ? who + ": закончить бой миром?"
					: who + " хочет выйти из боя";
			prompt(ctx, mc, tr, sw, y, tr.method_27523(q, Math.max(160, sw - 260)),
					!peace && !adv ? "Пусть идёт" : "Согласен", "Против",
					"vote_yes", "vote_no", () -> FightNet.vote(true), () -> FightNet.vote(false), frac, now);
			return;
		}
		// myVote 3 means we proposed the vote, 1 means we agreed; any other value describes
		// someone else's request.
		String t = s.myVote == 3
				? adv ? "Вы просите ролевое преимущество"
				: peace ? "Вы предложили мир"
				: "Вы просите выпустить вас"
				: s.myVote == 1 ? "Вы согласились"
				: adv ? who + " просит преимущество"
				: peace ? who + " предлагает мир"
				: who + " просит выпустить";
		// Adds votes as yes/needed and the rounded-up seconds left.
		t = t + " · " + s.voteYes + "/" + s.voteNeed + " · " + secs(s.voteLeftMs());
		int w = tr.method_1727(t) + 16;
		FightSkin.plate(ctx, (sw - w) / 2, y, w, 16);
		FightSkin.text(ctx, tr, t, (sw - w) / 2 + 8, y + 4, FightSkin.text());
		if (frac >= 0f)
			ctx.method_25294((sw - w) / 2 + 4, y + 12, (sw - w) / 2 + 4 + Math.round((w - 8) * frac), y + 13,
					FightSkin.active());
	}

	private static void renderInvite(class_332 ctx, class_310 mc, class_327 tr, FightState.Invite iv, int sw, long now) {
		// The member count is shown only when more than one has joined.
		float frac = iv.secs > 0 ? class_3532.method_15363(iv.leftMs() / (iv.secs * 1000f), 0f, 1f) : -1f;
		String who = iv.fromName + " зовёт в бой"
				+ (iv.members.size() > 1 ? " · в сборе " + iv.members.size() : "");
		prompt(ctx, mc, tr, sw, vanillaTop(mc) - 32, who, "Принять",
				"Отказаться", "accept", "decline", FightNet::accept,
				FightNet::decline, frac, now);
	}

	/** Строка-вопрос с двумя кнопками и полоской оставшегося времени. */
	private static void prompt(class_332 ctx, class_310 mc, class_327 tr, int sw, int y, String text, String yes,
			String no, String yesId, String noId, Runnable onYes, Runnable onNo, float frac, long now) {
		// Without a free cursor the prompt also shows which key frees it, and altW widens the
		// panel to fit.
		boolean free = cursorFree(mc);
		int bw1 = tr.method_1727(yes) + 20;
		int bw2 = tr.method_1727(no) + 20;
		int altW = free ? 0 : cursorTagWidth(tr) + 10;
		int tw = tr.method_1727(text);
		int h = 28;
		// Width is text plus both buttons, padding and the optional cursor tag; the panel is
		// centred on sw.
		int w = 12 + tw + 12 + bw1 + 4 + bw2 + 8 + altW;
		int x = (sw - w) / 2;
		FightSkin.panel(ctx, x, y, w, h);
		FightSkin.text(ctx, tr, text, x + 12, y + 10, FightSkin.bright());
		int bx = x + 12 + tw + 12;
		button(ctx, tr, yesId, yes, bx, y + 6, bw1, 16, true, true, onYes);
		button(ctx, tr, noId, no, bx + bw1 + 4, y + 6, bw2, 16, true, false, onNo);
		if (!free)
			cursorTag(ctx, tr, bx + bw1 + 4 + bw2 + 10, y + 9);
		if (frac >= 0f)
			ctx.method_25294(x + 5, y + h - 6, x + 5 + Math.round((w - 10) * frac), y + h - 5,
					withAlpha(FightSkin.active(), 200));
	}

	/** Значок курсора и клавиша, которая его освобождает. */
	private static void cursorTag(class_332 ctx, class_327 tr, int x, int y) {
		// Blending is enabled only around the icon so its transparent pixels blend.
		RenderSystem.enableBlend();
		ctx.method_25290(CURSOR_ICON, x, y + 1, 0f, 0f, 8, 8, 8, 8);
		RenderSystem.disableBlend();
		String k = FightInput.cursorKeyName();
		int kw = tr.method_1727(k) + 8;
		FightSkin.key(ctx, x + 11, y - 1, kw, 12);
		FightSkin.buttonLabel(ctx, tr, k, x + 15, y + 1, 0);
	}

	private static int cursorTagWidth(class_327 tr) {
		// Must match the offsets used by cursorTag: icon and gap 11, then key width + 8.
		return 11 + tr.method_1727(FightInput.cursorKeyName()) + 8;
	}

	/**
	 * A null tag draws no tag, and max 0 draws no hearts.
	 */
	private record Row(UUID uuid, String name, String tag, int tagColor, int hearts, int max, boolean active,
			boolean magic, boolean kick) {}

	private record Btn(String id, String label, boolean on, boolean primary, Runnable run) {}

	private static Row lobbyRow(UUID u, String name, boolean leader, boolean ready, boolean kick) {
		// Lobby rows never have hearts; the tag shows leader, ready or waiting in matching
		// colours.
		return new Row(u, name,
				leader ? "ведущий" : ready ? "готов" : "ждёт",
				leader ? FightSkin.title() : ready ? FightSkin.good() : FightSkin.dim(), 0, 0, false, false, kick);
	}

	/** Сбор на бой, в котором мы участвуем. */
	private static void renderLobby(class_332 ctx, class_310 mc, class_327 tr, FightState.State s, int sw, int sh) {
		UUID me = mc.field_1724.method_5667();
		boolean lead = s.amLeader();
		List<Row> rows = new ArrayList<>();
		int need = 0, ready = 0;
		// need counts non-leaders, so a lobby of just the leader has need 0 and shows "нужен
		// второй".
		for (FightState.Entry e : s.entries) {
			if (!e.leader()) {
				need++;
				if (e.ready()) ready++;
			}
			// The leader may kick anyone but themselves.
			rows.add(lobbyRow(e.uuid(), e.name(), e.leader(), e.ready(), lead && !e.uuid().equals(me)));
		}
		List<Btn> btns = new ArrayList<>();
		boolean dist = s.distanceMode();
		if (lead) {
			// Start is enabled only when allReady holds.
			btns.add(new Btn("start", s.allReady() ? "Начать бой" : "Ждём готовности",
					s.allReady(), true, FightNet::start));
			btns.add(new Btn("abort", "Распустить", true, false, FightNet::abort));
			if (s.v14)
				btns.add(new Btn("dist", dist ? "Побег: по дистанции (эксп.)" : "Побег: броском",
						true, false, () -> FightNet.distance(!dist)));
		} else {
			FightState.Entry mine = s.find(me);
			boolean r = mine != null && mine.ready();
			btns.add(new Btn("ready", r ? "Не готов" : "Готов", true, !r, FightNet::ready));
			btns.add(new Btn("leave", "Выйти", true, false, FightNet::leave));
		}
		side(ctx, mc, tr, sw, sh, "Сбор на бой",
				need == 0 ? "нужен второй" : ready + "/" + need + " готовы",
				need == 0 ? null : ready + "/" + need,
				rows, btns,
				dist && !lead ? "Побег по дистанции (эксп.)" : null);
	}

	/** Бой или сбор рядом, в котором мы не участвуем. */
	private static void renderNearby(class_332 ctx, class_310 mc, class_327 tr, FightState.Nearby nb, int sw, int sh) {
		List<Row> rows = new ArrayList<>();
		int need = 0, ready = 0;
		String acting = null;
		for (FightState.NearEntry e : nb.entries) {
			if (nb.lobby) {
				if (!e.leader()) {
					need++;
					if (e.ready()) ready++;
				}
				rows.add(lobbyRow(e.uuid(), e.name(), e.leader(), e.ready(), false));
				continue;
			}
			if (e.active()) acting = e.name();
			rows.add(new Row(e.uuid(), e.name(), null, 0, e.hearts(), e.max(), e.active(), e.magic(), false));
		}
		// A non-zero block picks a reason label and disables the join button; block 1 also shows
		// the rest time in rounded-up minutes.
		String join = switch (nb.block) {
			case 1 -> "Отдых · " + mins(nb.blockSecs);
			case 2 -> "Только что сбежали";
			case 3 -> "Подойдите ближе";
			case 4 -> "Сюда не вернуться";
			default -> nb.lobby ? "Вступить в очередь" : "Вступить в бой";
		};
		List<Btn> btns = new ArrayList<>();
		btns.add(new Btn("join", join, nb.block == 0, true, () -> FightNet.join(nb.fightId)));
		// Watching toggles FightCamera.spectate locally, with no network call.
		if (!nb.lobby)
			btns.add(new Btn("watch", FightCamera.spectate ? "Не следить" : "Следить", true, false,
					() -> FightCamera.spectate = !FightCamera.spectate));
		if (!nb.lobby && nb.canEdit)
			btns.add(new Btn("edit", "Править", true, false,
					() -> FightNet.edit(0, null, nb.fightId, "")));
		if (nb.lobby)
			side(ctx, mc, tr, sw, sh, "Рядом собирается бой",
					need == 0 ? null : ready + "/" + need + " готовы",
					need == 0 ? null : ready + "/" + need, rows, btns, null);
		else
			side(ctx, mc, tr, sw, sh, "Рядом идёт бой",
					acting == null ? null : "ходит " + acting, null, rows, btns, null);
	}

	/** Боковая панель справа внизу: заголовок, список участников и кнопки по две в ряд. */
	private static void side(class_332 ctx, class_310 mc, class_327 tr, int sw, int sh, String title, String right,
			String rightShort, List<Row> rows, List<Btn> btns, String note) {
		// Height example: 3 rows and 3 buttons with no note give listH 54, 2 button lines, and h =
		// 22+0+3+54+6+16+8+20 = 129; y places the panel 36 above the bottom.
		int listH = rows.size() * ROW_H + 6;
		int noteH = note == null ? 0 : 11;
		// Up to two buttons per row; a single button takes the whole row.
		int perRow = btns.size() > 2 ? 2 : Math.max(1, btns.size());
		int lines = (btns.size() + perRow - 1) / perRow;
		int h = 22 + noteH + 3 + listH + 6 + 16 + 8 + Math.max(0, lines - 1) * 20;
		int x = sw - SIDE_W - 14;
		int y = sh - h - 36;
		if (!cursorFree(mc)) {
			int tw = cursorTagWidth(tr) + 10;
			int tx = x + SIDE_W - tw - 6;
			FightSkin.plate(ctx, tx, y - 16, tw, 18);
			cursorTag(ctx, tr, tx + 5, y - 11);
		}
		FightSkin.panel(ctx, x, y, SIDE_W, h);
		int tw = tr.method_1727(title);
		FightSkin.text(ctx, tr, title, x + 9, y + 9, FightSkin.title());
		// Space left of the title for the right-hand label; if neither version fits, none is
		// drawn.
		int room = 191 - tw - 10 - 9;
		/** Справа от заголовка — полная подпись, если влезает, иначе короткая. */
		String rt = right != null && tr.method_1727(right) <= room ? right
				: rightShort != null && tr.method_1727(rightShort) <= room ? rightShort : null;
		if (rt != null)
			FightSkin.text(ctx, tr, rt, x + SIDE_W - 9 - tr.method_1727(rt), y + 9, FightSkin.dim());
		if (note != null)
			FightSkin.text(ctx, tr, tr.method_27523(note, 182), x + 9, y + 9 + 12, FightSkin.active());
		int lx = x + 6;
		int ly = y + 8 + 14 + noteH + 3;
		int lw = 188;
		FightSkin.inset(ctx, lx, ly, lw, listH);
		UUID me = mc.field_1724.method_5667();
		int ry = ly + 3;
		for (Row r : rows) {
			if (r.active())
				ctx.method_25294(lx + 4, ry, lx + lw - 4, ry + ROW_H, withAlpha(FightSkin.active(), 40));
			class_7532.method_52722(ctx, skinOf(mc, r.uuid()), lx + 6, ry + 2, 12);
			int rightEdge = lx + lw - 7;
			// The kick mark sits at the right edge, and its zone is added straight to hits.
			if (r.kick()) {
				int kx = rightEdge - 6;
				boolean hov = hover(kx - 3, ry + 1, 12, 14);
				FightSkin.text(ctx, tr, "×", kx, ry + 4, hov ? FightSkin.bad() : FightSkin.dim());
				UUID u = r.uuid();
				hits.add(new Hit("kick", kx - 3, ry + 1, 12, 14, () -> FightNet.kick(u)));
				rightEdge = kx - 6;
			}
			if (r.max() > 0) {
				// Draws at least as many slots as filled hearts, so extra hearts are never
				// dropped.
				int max = Math.max(r.max(), r.hearts());
				int hx = rightEdge - max * 8 - 1;
				for (int k = 0; k < max; k++) {
					ctx.method_52706(HEART_EMPTY, hx + k * 8, ry + 3, 9, 9);
					if (k < r.hearts())
						ctx.method_52706(HEART_FULL, hx + k * 8, ry + 3, 9, 9);
				}
				rightEdge = hx - 4;
			}
			if (r.tag() != null) {
				int gw = tr.method_1727(r.tag());
				FightSkin.text(ctx, tr, r.tag(), rightEdge - gw, ry + 4, r.tagColor());
				rightEdge -= gw + 6;
			}
			// The name gets the space left after kick, hearts and tag, but never less than 20.
			String nm = tr.method_27523(r.name(), Math.max(20, rightEdge - (lx + 22)));
			int nc = r.uuid().equals(me) ? FightSkin.bright()
					: r.active() ? FightSkin.active() : r.magic() ? FightSkin.magic() : FightSkin.text();
			FightSkin.text(ctx, tr, nm, lx + 22, ry + 4, nc);
			ry += ROW_H;
		}
		int by = ly + listH + 6;
		int gap = 4;
		for (int i = 0; i < btns.size(); i++) {
			int row = i / perRow;
			int col = i % perRow;
			int inRow = Math.min(perRow, btns.size() - row * perRow);
			// Buttons in a row share 188 pixels minus gaps: two give (188 - 4) / 2 = 92 each.
			int bw = (188 - gap * (inRow - 1)) / inRow;
			Btn b = btns.get(i);
			button(ctx, tr, b.id(), b.label(), x + 6 + col * (bw + gap), by + row * 20, bw, 16, b.on(), b.primary(),
					b.run());
		}
	}

	/** Кнопка; длинная подпись сжимается до 0.72 и при нужде обрезается. */
	private static void button(class_332 ctx, class_327 tr, String id, String label, int x, int y, int w, int h,
			boolean on, boolean primary, Runnable run) {
		boolean hov = on && hover(x, y, w, h);
		// Skin states: 2 disabled, 3 or 4 primary (4 hovered), 0 or 1 secondary (1 hovered).
		int state = !on ? 2 : primary ? hov ? 4 : 3 : hov ? 1 : 0;
		FightSkin.button(ctx, x, y, w, h, state);
		int tw = tr.method_1727(label);
		int room = w - 8;
		if (tw <= room)
			FightSkin.buttonLabel(ctx, tr, label, x + (w - tw) / 2, y + (h - 8) / 2, state);
		else {
			// Shrinks to fit but not below 0.72; if still too wide the label is cut to room / k.
			// With room 72, a 90-pixel label scales to 0.8, and a 120-pixel one stays at 0.72 and
			// is cut to 100.
			float k = Math.max(0.72f, (float) room / tw);
			String l = tw * k > room ? tr.method_27523(label, (int) (room / k)) : label;
			class_4587 m = ctx.method_51448();
			m.method_22903();
			m.method_46416(x + (w - tr.method_1727(l) * k) / 2f, y + (h - 8f * k) / 2f, 0f);
			m.method_22905(k, k, 1f);
			FightSkin.buttonLabel(ctx, tr, l, 0, 0, state);
			m.method_22909();
		}
		// Disabled buttons register no zone, so clicks fall through.
		if (on)
			hits.add(new Hit(id, x, y, w, h, run));
	}

	/** Название клавиши свободной камеры, если она назначена. */
	private static String freecamKey(class_310 mc) {
		// Uses the mapping named key.freecam.toggle, falling back to a generic label when none
		// matches or its method_1415() is true.
		for (class_304 kb : mc.field_1690.field_1839)
			if ("key.freecam.toggle".equals(kb.method_1431()))
				return kb.method_1415() ? "клавиша Freecam" : kb.method_16007().getString();
		return "клавиша Freecam";
	}

	private static void note(class_332 ctx, class_327 tr, String t, int cx, int y) {
		int w = tr.method_1727(t) + 16;
		FightSkin.plate(ctx, cx - w / 2, y, w, 16);
		FightSkin.text(ctx, tr, t, cx - w / 2 + 8, y + 4, FightSkin.text());
	}

	static void centered(class_332 ctx, class_327 tr, String s, int cx, int y, int color) {
		ctx.method_25303(tr, s, cx - tr.method_1727(s) / 2, y, color);
	}

	/** Имя по UUID: из боя, из соседнего боя, из списка игроков, иначе «?». */
	static String name(FightState.State s, UUID u) {
		// Lookup order: fight entries, then nearby entries, then mc.method_1562()'s player list,
		// else "?"; a null UUID gives an empty string.
		if (u == null) return "";
		FightState.Entry e = s == null ? null : s.find(u);
		if (e != null) return e.name();
		FightState.Nearby nb = FightState.nearby;
		if (nb != null)
			for (FightState.NearEntry ne : nb.entries)
				if (ne.uuid().equals(u)) return ne.name();
		class_310 mc = class_310.method_1551();
		if (mc.method_1562() != null) {
			class_640 pe = mc.method_1562().method_2871(u);
			if (pe != null) return pe.method_2966().getName();
		}
		return "?";
	}

	static class_8685 skinOf(class_310 mc, UUID u) {
		// Tries the player list, then a player entity found in mc.field_1687, and otherwise uses
		// class_1068.method_4648 keyed by the UUID.
		if (mc.method_1562() != null) {
			class_640 pe = mc.method_1562().method_2871(u);
			if (pe != null) return pe.method_52810();
		}
		if (mc.field_1687 != null) {
			class_1657 p = mc.field_1687.method_18470(u);
			if (p instanceof class_742 ap) return ap.method_52814();
		}
		return class_1068.method_4648(u);
	}

	static String secs(long ms) {
		// Rounds up: 1001 ms gives "2 с" and 0 gives "0 с".
		return (ms + 999) / 1000 + " с";
	}

	private static String mins(int secs) {
		// Rounds up: 61 seconds give "2 мин".
		return (secs + 59) / 60 + " мин";
	}

	/** Цвет с заменённой альфой (не меньше 5). */
	static int withAlpha(int argb, int a) {
		// Clamps to 0..255 and then raises anything below 5 to 5: withAlpha(0xFFE39224, -10) gives
		// 0x05E39224.
		a = class_3532.method_15340(a, 0, 255);
		if (a < 5) a = 5;
		return argb & 0xffffff | a << 24;
	}
}
