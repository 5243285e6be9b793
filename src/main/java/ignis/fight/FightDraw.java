package ignis.fight;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7833;

/**
 * Package-private draw helpers shared by the fight screens: fills, rotated segments and
 * polylines, text, icons, the hearts strip, badges, arrow buttons, dividers, skin panels,
 * easing curves and a spring.
 */
final class FightDraw {

  private FightDraw() {}

  /* ------------------------------------------------------------ fade */

  /** Global opacity multiplier applied by the draw helpers. */
  static float alpha = 1f;

  static int applyAlpha(int argb) {
    // Values at or near full opacity pass through untouched, so alpha rounding never disturbs
    // opaque draws.
    if (alpha >= 0.999f) return argb;
    int al = Math.round(((argb >>> 24) & 0xFF) * alpha);
    // While fading, the alpha byte is never below 5, even when the input alpha is 0. Example: 0xE0
    // (224) at alpha 0.5 gives 112.
    return (Math.max(5, al) << 24) | (argb & 0xFFFFFF);
  }

  /**
   * Alpha is clamped to 0..255 and the input's own top byte is dropped. Example: rgba(TITLE, 105)
   * gives top byte 0x69.
   */
  static int rgba(int rgb, int alpha) {
    return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
  }

  /* ---------------------------------------------------------- colors */

  static final int TITLE = 0xFFE0D2C2, TEXT = 0xFFCDBFAE, BRIGHT = 0xFFF4EBDD,
      DIM = 0xFF8D7E72, GRAY = 0xFF8A7A60, ACTIVE = 0xFFE39224, ACTIVE_TEXT = 0xFFF0B45E,
      BAD = 0xFFC9776A, MAGIC = 0xFFB59AE0, THREAT = 0xFFC8463A, RED = 0xFFE0503F,
      GOOD = 0xFF9DBE84, INK = 0xE00C0806;

  /* ----------------------------------------------------------- fills */

  /** Rect fill, modulated by {@link #alpha}. */
  static void fill(class_332 ctx, int x, int y, int w, int h, int argb) {
    if (w <= 0 || h <= 0 || alpha <= 0.01f) return;
    ctx.method_25294(x, y, x + w, y + h, applyAlpha(argb));
  }

  /** Rect fill in float coords; non-integral rects are drawn as a scaled unit quad. */
  static void fillF(class_332 ctx, float x, float y, float w, float h, int argb) {
    if (w <= 0 || h <= 0 || alpha <= 0.01f) return;
    int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
    float fx = x - ix, fy = y - iy;
    // Only whole-pixel rects take the integer path. Example: x = 2.5 gives ix = 2 and fx = 0.5, so
    // it falls through to the scaled quad.
    if (fx == 0 && fy == 0 && w == Math.floor(w) && h == Math.floor(h)) {
      fill(ctx, ix, iy, (int) w, (int) h, argb);
      return;
    }
    ctx.method_51448().method_22903();
    ctx.method_51448().method_46416(x, y, 0f);
    ctx.method_51448().method_22905(w, h, 1f);
    ctx.method_25294(0, 0, 1, 1, applyAlpha(argb));
    ctx.method_51448().method_22909();
  }

  /** Rotated fill rect of width w from (x0, y0) to (x1, y1). */
  static void seg(class_332 ctx, float x0, float y0, float x1, float y1, float w, int argb) {
    float dx = x1 - x0, dy = y1 - y0;
    float len = (float) Math.hypot(dx, dy);
    if (len < 0.01f || alpha <= 0.01f) return;
    ctx.method_51448().method_22903();
    ctx.method_51448().method_46416(x0, y0, 0f);
    // Rotates about the start point so that the unit quad's x axis runs along the segment.
    ctx.method_51448().method_22907(class_7833.field_40718.rotation((float) Math.atan2(dy, dx)));
    // Shifts up by half the width so the segment is centered on the line through both points, not
    // hanging below it.
    ctx.method_51448().method_46416(0f, -w / 2f, 0f);
    ctx.method_51448().method_22905(len, w, 1f);
    ctx.method_25294(0, 0, 1, 1, applyAlpha(argb));
    ctx.method_51448().method_22909();
  }

  /** Polyline in two passes: a dark 3px underlay, then 1.2px colored segments, with a square
   *  drawn at each joint. */
  static void line(class_332 ctx, List<float[]> pts, int[] cols, boolean closed) {
    int n = pts.size();
    if (n < 2) return;
    // A closed line adds the segment from the last point back to the first, via the % n index.
    int m = closed ? n : n - 1;
    for (int pass = 0; pass < 2; pass++) {
      float w = pass == 0 ? 3f : 1.2f;
      for (int i = 0; i < m; i++) {
        float[] a = pts.get(i), b = pts.get((i + 1) % n);
        // A null point skips both segments that touch it, leaving a gap.
        if (a == null || b == null) continue;
        // Extra segments reuse the last color. cols must be non-empty once the colored pass
        // reaches a drawable segment.
        int c = (pass == 0) ? 0x990C0806 : cols[Math.min(i, cols.length - 1)];
        seg(ctx, a[0], a[1], b[0], b[1], w, c);
        // The square at each end point fills the notch left between two angled segments.
        fillF(ctx, b[0] - w / 2f, b[1] - w / 2f, w, w, c);
      }
    }
  }

  static void outline(class_332 ctx, int x, int y, int w, int h, int c) {
    // The outline sits one pixel outside the rect. The top and bottom rows are w + 2 wide, so they
    // cover the corners.
    fill(ctx, x - 1, y - 1, w + 2, 1, c);
    fill(ctx, x - 1, y + h, w + 2, 1, c);
    fill(ctx, x - 1, y, 1, h, c);
    fill(ctx, x + w, y, 1, h, c);
  }

  static void status(class_332 ctx, int x, int y, int w, int h, int c) {
    outline(ctx, x, y, w, h, c);
    // A second ring one pixel further out, at alpha 150, softens the edge.
    outline(ctx, x - 1, y - 1, w + 2, h + 2, rgba(c, 150));
  }

  /* ----------------------------------------------------------- text */

  static int textWidth(class_327 tr, String s) { return tr.method_1727(s); }

  static void text(class_332 ctx, class_327 tr, String s, float x, float y, int c) {
    textK(ctx, tr, s, x, y, c, 1f, true);
  }

  static void textK(class_332 ctx, class_327 tr, String s, float x, float y, int c, float k, boolean shadow) {
    if (alpha <= 0.01f || s.isEmpty()) return;
    // The direct call takes int coordinates, so it is used only for unit scale and integral
    // positions.
    if (k == 1f && x == Math.floor(x) && y == Math.floor(y)) {
      ctx.method_51433(tr, s, (int) x, (int) y, applyAlpha(c), shadow);
      return;
    }
    ctx.method_51448().method_22903();
    ctx.method_51448().method_46416(x, y, 0f);
    ctx.method_51448().method_22905(k, k, 1f);
    ctx.method_51433(tr, s, 0, 0, applyAlpha(c), shadow);
    ctx.method_51448().method_22909();
  }

  static void outlined(class_332 ctx, class_327 tr, String s, float x, float y, int c, float k) {
    if (alpha <= 0.01f || s.isEmpty()) return;
    ctx.method_51448().method_22903();
    ctx.method_51448().method_46416(x, y, 0f);
    ctx.method_51448().method_22905(k, k, 1f);
    int ink = applyAlpha(INK);
    // Eight ink copies offset by one unit form the outline. The offset is scaled by k along with
    // the text.
    for (int dx = -1; dx <= 1; dx++)
      for (int dy = -1; dy <= 1; dy++)
        if (dx != 0 || dy != 0) ctx.method_51433(tr, s, dx, dy, ink, false);
    ctx.method_51433(tr, s, 0, 0, applyAlpha(c), false);
    ctx.method_51448().method_22909();
  }

  static void outlined(class_332 ctx, class_327 tr, String s, float x, float y, int c) {
    outlined(ctx, tr, s, x, y, c, 1f);
  }

  static String trim(class_327 tr, String s, int maxPx) { return tr.method_27523(s, maxPx); }

  /** Splits a name across two lines at the word break that best balances their widths, each
   *  line trimmed to {@code maxPx}; a single word comes back as one trimmed line. */
  static String[] nameLines(class_327 tr, String name, int maxPx) {
    // An empty or one-word name yields a single element, so it comes back as one trimmed line.
    String[] ws = name.trim().split("\\s+");
    if (ws.length < 2) return new String[] { trim(tr, name.trim(), maxPx) };
    String bestA = null, bestB = null; int best = Integer.MAX_VALUE;
    for (int i = 1; i < ws.length; i++) {
      String a = String.join(" ", Arrays.copyOfRange(ws, 0, i));
      String b = String.join(" ", Arrays.copyOfRange(ws, i, ws.length));
      // Minimizes the wider of the two lines. The strict < keeps the earliest split on ties.
      int m = Math.max(tr.method_1727(a), tr.method_1727(b));
      if (m < best) { best = m; bestA = a; bestB = b; }
    }
    return new String[] { trim(tr, bestA, maxPx), trim(tr, bestB, maxPx) };
  }

  /* ----------------------------------------------------------- icons */

  /** Textures currently switched to linear filtering. */
  private static final Set<class_2960> SMOOTH = new HashSet<>();

  /** Draws a 32x32 texture scaled to {@code size}; linear filtering is used when the size is
   *  not a multiple of 16. */
  static void icon(class_332 ctx, class_2960 id, float x, float y, float size) {
    if (alpha <= 0.01f || id == null) return;
    // Example: size 24 is drawn with linear filtering, while 16 or 32 stays nearest.
    boolean soft = size % 16 != 0;
    smooth(id, soft);
    ctx.method_51452();
    ctx.method_51448().method_22903();
    ctx.method_51448().method_46416(x, y, 0f);
    // The texture is 32x32, so scaling by size / 32 makes it cover exactly size pixels.
    ctx.method_51448().method_22905(size / 32f, size / 32f, 1f);
    RenderSystem.enableBlend();
    ctx.method_51422(1f, 1f, 1f, alpha);
    ctx.method_25290(id, 0, 0, 0f, 0f, 32, 32, 32, 32);
    // Reset to opaque white so later draws are not tinted.
    ctx.method_51422(1f, 1f, 1f, 1f);
    RenderSystem.disableBlend();
    ctx.method_51448().method_22909();
  }

  /** Toggles linear filtering on a gui texture. */
  static void smooth(class_2960 id, boolean on) {
    // SMOOTH records the current state, so the filter is only changed on a real toggle.
    boolean has = SMOOTH.contains(id);
    if (has == on) return;
    class_1044 t = class_310.method_1551().method_1531().method_4619(id);
    // An unloaded texture leaves SMOOTH unchanged, so the toggle is retried on the next call.
    if (t == null) return;
    t.method_4527(on, false);
    if (on) SMOOTH.add(id); else SMOOTH.remove(id);
  }

  /** Sub-rect of a texture scaled to an exact float size. */
  static void blit(class_332 ctx, class_2960 id, float x, float y, float w, float h,
                   int u, int v, int rw, int rh, int tw, int th) {
    if (alpha <= 0.01f) return;
    ctx.method_51452();
    ctx.method_51448().method_22903();
    ctx.method_51448().method_46416(x, y, 0f);
    // Maps the rw x rh source region onto w x h screen pixels.
    ctx.method_51448().method_22905(w / rw, h / rh, 1f);
    RenderSystem.enableBlend();
    ctx.method_51422(1f, 1f, 1f, alpha);
    ctx.method_25290(id, 0, 0, u, v, rw, rh, tw, th);
    ctx.method_51422(1f, 1f, 1f, 1f);
    RenderSystem.disableBlend();
    ctx.method_51448().method_22909();
  }

  /* ------------------------------------------------------ health hearts */

  private static final class_2960 HEART = class_2960.method_60656("hud/heart/full");
  private static final class_2960 EMPTY = class_2960.method_60656("hud/heart/container");
  static final int HEARTS_FIT = 5;   // up to this many hearts are drawn at the caller's step
  static final int STRIP_MAX = 49;

  /** Heart spacing for a compressed strip, between 3 and 8px. */
  static int stripStep(int max) { return Math.max(3, Math.min(8, 40 / Math.max(1, max - 1))); }

  /** The HP caption "{hearts}/{max}", with the max floored at the current hearts. */
  static String heartsLabel(int hearts, int max) {
    // Example: 7 hearts with max 5 reads "7/7".
    return hearts + "/" + Math.max(max, hearts);
  }

  /** Pixel width a hearts row occupies; a compressed strip is at least as wide as its
   *  caption. */
  static int heartsW(class_327 tr, int hearts, int max0, int step) {
    int max = Math.max(max0, hearts);
    if (max > HEARTS_FIT) {
      // The last sprite is 9px wide. Example: max 11 gives 10 * 4 + 9 = 49, unless the caption
      // plus 3 is wider.
      return Math.max((max - 1) * stripStep(max) + 9,
                      tr.method_1727(heartsLabel(hearts, max)) + 3);
    }
    return (max - 1) * step + 9;
  }

  /** Draws a row of heart sprites: a tinted shadow pass, the containers, then the full hearts;
   *  the slot just lost blinks while {@code lostAge} is below 900. Above {@link #HEARTS_FIT}
   *  hearts the row becomes a compressed strip centered in its width, with an outlined
   *  caption (see {@link #heartsLabel}) colored {@link #THREAT} at a third or less. */
  static void hearts(class_332 ctx, class_327 tr, int hearts, int max0, int hx, int y, int step, long lostAge) {
    int max = Math.max(max0, hearts);
    boolean strip = max > HEARTS_FIT;
    int st = strip ? stripStep(max) : step;
    int bx = hx;
    if (strip) { // center the strip within the row width
      int w = heartsW(tr, hearts, max, step);
      int rw = (max - 1) * st + 9;
      // The offset is nonzero only when the caption is wider than the strip.
      bx = hx + (w - rw) / 2;
    }
    ctx.method_51452(); // flush pending draws before changing the shader color
    RenderSystem.enableBlend();
    float r = 0.040f, g = 0.024f, b = 0.016f;
    ctx.method_51422(r, g, b, 0.55f * alpha); // shadow pass, offset one pixel down-right
    for (int k = 0; k < max; k++) ctx.method_52706(EMPTY, bx + k * st + 1, y + 1, 9, 9);
    ctx.method_51422(1f, 1f, 1f, alpha);
    for (int k = 0; k < max; k++) ctx.method_52706(EMPTY, bx + k * st, y, 9, 9);
    for (int k = 0; k < max; k++) {
      boolean full = k < hearts;
      // Only the first empty slot blinks. It shows in alternating 120-long phases, at 0–119,
      // 240–359, 480–599 and 720–839.
      boolean blink = !full && k == hearts && lostAge < 900L && (lostAge / 120L) % 2L == 0L;
      if (full || blink) ctx.method_52706(HEART, bx + k * st, y, 9, 9);
    }
    ctx.method_51422(1f, 1f, 1f, 1f);
    RenderSystem.disableBlend();
    // caption centered over the strip
    if (strip) {
      String t = heartsLabel(hearts, max);
      int w = heartsW(tr, hearts, max, step);
      // Example: max 10 turns the caption threatening at 4 hearts or fewer.
      boolean low = hearts <= (int) Math.ceil(max / 3.0);
      outlined(ctx, tr, t, hx + (w - (tr.method_1727(t) - 1)) / 2f, y + 1,
               low ? THREAT : BRIGHT);
    }
  }

  /** Number in a small round badge. cx = badge center x, y = badge top. */
  static void numBadge(class_332 ctx, class_327 tr, int cx, int y, int n) {
    int r = 5; // radius in pixels
    int bx = cx - r;
    for (int j = 0; j < 2 * r; j++)
      for (int i = 0; i < 2 * r; i++) {
        // Distances are measured from pixel centers. Pixels within 1 of the radius form the rim.
        double d = Math.hypot(i + 0.5 - r, j + 0.5 - r);
        if (d < r) fill(ctx, bx + i, y + j, 1, 1,
            d >= r - 1 ? 0xFF16100A : 0xFF7458A8); // rim, face
      }
    String s = String.valueOf(n);
    textK(ctx, tr, s, bx + r - (tr.method_1727(s) - 1) / 2f, y + 1.5f, 0xFFFFF4D6, 1f, false);
  }

  /* ---------------------------------------------------- pointer and trims */

  /** 7x4 pointer texture. */
  private static final class_2960 POINTER =
      class_2960.method_60655("votivefight", "textures/gui/pointer.png");

  /** cx = horizontal center of the target, y = top of the pointer. */
  static void pointer(class_332 ctx, int cx, int y) {
    // cx - 3 centers the 7px-wide texture on cx.
    blit(ctx, POINTER, cx - 3, y, 7, 4, 0, 0, 7, 4, 7, 4);
  }

  /** Band of copper-toned 1px rows, each {@code w} wide: six rows when {@code rows} is 6,
   *  otherwise four. */
  static void copper(class_332 ctx, int x, int y, int w, int rows) {
    int[] c = rows == 6
        ? new int[] { 0xFFF0A24A, 0xFFE39224, 0xFFCB7E21, 0xFFBD6A27, 0xFFA0581F, 0xFF72451C }
        : new int[] { 0xFFE8943A, 0xFFCB7E21, 0xFFBD6A27, 0xFF72451C };
    for (int i = 0; i < c.length; i++) fill(ctx, x, y + i, w, 1, c[i]);
  }

  /** Arrow button: the skin's button frame (hovered state when {@code hov}) with a 3-row
   *  chevron; dir < 0 points left, otherwise right. */
  static void arrow(class_332 ctx, int x, int y, int dir, int w, boolean hov) {
    int st = hov ? 1 : 0;
    if (alpha > 0.01f) {
      ctx.method_51422(1f, 1f, 1f, alpha);
      FightSkin.button(ctx, x, y, w, 22, st);
      ctx.method_51422(1f, 1f, 1f, 1f);
    }
    int c = FightSkin.buttonText(st);
    // cy is the vertical middle of the 22px-tall button.
    int cx = x + (w - 1) / 2, cy = y + 11;
    for (int i = 0; i < 3; i++) {
      // The chevron tip is two rows, at cy - 1 and cy, shifted 2px in the arrow's direction.
      int dx = dir < 0 ? 2 - i : i;
      fill(ctx, cx + dx - 1, cy - 3 + i, 2, 1, c);
      fill(ctx, cx + dx - 1, cy + 2 - i, 2, 1, c);
    }
  }

  static void divider(class_332 ctx, int x, int y, int h) {
    // The divider is inset 3px at each end. For h of 6 or less, fill draws nothing.
    fill(ctx, x, y + 3, 1, h - 6, 0xB30E0A08);                          // shade
    fill(ctx, x + 1, y + 3, 1, h - 6, rgba(TITLE, 105));                 // sheen
    fill(ctx, x + 2, y + 3, 1, h - 6, 0xB30E0A08);
  }

  /// Skin panel, drawn with the global alpha.
  static void panel(class_332 ctx, int x, int y, int w, int h) {
    if (alpha <= 0.01f) return;
    ctx.method_51422(1f, 1f, 1f, alpha);
    FightSkin.panel(ctx, x, y, w, h);
    ctx.method_51422(1f, 1f, 1f, 1f);
  }

  /// Skin inset, drawn with the global alpha.
  static void inset(class_332 ctx, int x, int y, int w, int h) {
    if (alpha <= 0.01f) return;
    ctx.method_51422(1f, 1f, 1f, alpha);
    FightSkin.inset(ctx, x, y, w, h);
    ctx.method_51422(1f, 1f, 1f, 1f);
  }

  /// Skin horizontal rule from x1 to x2, drawn with the global alpha.
  static void rule(class_332 ctx, int x1, int x2, int y) {
    if (alpha <= 0.01f) return;
    ctx.method_51422(1f, 1f, 1f, alpha);
    FightSkin.rule(ctx, x1, x2, y);
    ctx.method_51422(1f, 1f, 1f, 1f);
  }

  /** Smoothstep 3x^2-2x^3 with the input clamped to [0,1]. */
  static float smoothstep(float t) {
    t = Math.max(0f, Math.min(1f, t));
    return t * t * (3f - 2f * t);
  }

  /** Ease-out cubic with the input clamped to [0,1]: fast start, slow finish. */
  static float easeOut(float u) {
    u = Math.max(0f, Math.min(1f, u));
    return 1f - (1f - u) * (1f - u) * (1f - u);
  }

  /** Rounds to the nearest half; whole numbers drop the fraction, halves use a decimal
   *  comma. */
  static String fmtBl(double v) {
    double r = Math.round(v * 2) / 2.0;
    // Example: 2.26 becomes 2.5, shown as "2,5"; 2.2 becomes 2.0, shown as "2".
    return r == Math.floor(r) ? String.valueOf((int) r) : String.valueOf(r).replace('.', ',');
  }

  /* ------------------------------------------------------ spring */

  /** Critically damped spring (omega 15), integrated in fixed steps of at most 1/240 s.
   *  {@link #step} returns false once it has settled on the target. */
  static final class Spring {
    float target, cur, vel;
    boolean init;

    boolean step(float dt) {
      final float omega = 15f;
      // Sub-steps of at most 1/240 s keep the explicit integration stable for large dt. A dt of 0
      // or less skips straight to the settle check.
      for (; dt > 0; dt -= Math.min(dt, 0.004166667f)) {
        float h = Math.min(dt, 0.004166667f);
        // A damping of 2 * omega makes the spring critically damped, so it approaches the target
        // without overshoot.
        float acc = omega * omega * (target - cur) - 2 * omega * vel;
        vel += acc * h;
        cur += vel * h;
      }
      // Once within the thresholds, the spring snaps exactly onto the target and stops.
      if (Math.abs(target - cur) < 0.001f && Math.abs(vel) < 0.01f) {
        cur = target;
        vel = 0f;
        return false;
      }
      return true;
    }
  }
}
