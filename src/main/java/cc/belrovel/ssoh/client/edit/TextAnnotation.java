package cc.belrovel.ssoh.client.edit;

import cc.belrovel.ssoh.ScreenShotingOverhaul;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * A single annotation pinned to canvas coordinates — text label, speech
 * bubble, step badge, sticker or vector shape. Pure data plus the math needed
 * to hit-test and paint it.
 */
public final class TextAnnotation {
    private static final Font BASE_FONT = loadFont();
    /** System-font derivations, cached by family + weight. */
    private static final Map<String, Font> SYSTEM_FONTS = new ConcurrentHashMap<>();
    /** Offscreen context used only for text measurement and caret hit-testing. */
    private static final Graphics2D METRICS = createMetricsGraphics();

    /** Visual style of an annotation. */
    public enum Style {
        PLAIN, BOX, BUBBLE, STEP, STICKER,
        LINE, ARROW, RECT, ELLIPSE,
        // Basic shapes — same model as the rect/ellipse tools.
        ROUND_RECT, TRIANGLE, DIAMOND, PENTAGON, HEXAGON, STAR, HEART, PLUS,
        // Spotlight area: everything outside it is dimmed by paintHighlights.
        HIGHLIGHT,
        // Freehand ink stroke — one path through its points.
        PEN,
    }

    /** End decoration for the Arrow tool. */
    public enum ArrowHead {
        FILLED("Classic"), OPEN("Open"), DOUBLE("Double-headed"), DOT("Dot tail");

        public final String label;

        ArrowHead(String label) {
            this.label = label;
        }
    }

    /**
     * Next {@link #created} value. Restored drawings advance it past their own
     * {@link #order} in {@link #fromJson}.
     */
    private static long createdCounter;

    /** Canvas-space top-left of the layout box. */
    public int x;
    public int y;
    public String text = "";
    public int color;
    /** Glyph height in canvas pixels; also sizes step badges and stickers. */
    public int size;
    public Style style;
    /** Null means Poppins. */
    public @Nullable String fontFamily;
    public boolean bold = true;
    /** Null means auto-contrast against {@link #color}; alpha lives in the int. */
    public @Nullable Integer background;
    /** Sticker library id; empty for text styles. */
    public String sticker = "";
    /** Clockwise rotation in degrees, around the layout-box centre. */
    public float rotation;
    /** Stroke width in canvas pixels — draw-shape styles + arrows. */
    public int thickness = 5;
    /** Shape interior: solid fill or stroke-only. */
    public boolean fill;
    /** Renders the shape outline (and line/arrow stroke) dashed. */
    public boolean dashed;
    /** Arrow end decoration. */
    public ArrowHead arrowHead = ArrowHead.FILLED;
    /** Adds a thin contrasting outline (auto white/near-black vs {@link #color})
     * around the text glyphs. */
    public boolean outline;
    /** Layout-box size for the shape styles. */
    public int shapeW;
    public int shapeH;
    /** Vertices as x/y pairs, relative to {@link #x}/{@link #y}. */
    public float[] points = new float[0];
    /** Bubble tail tip relative to {@link #x}/{@link #y}; see {@link #tailSet}. */
    public int tailDx;
    public int tailDy;
    /** Whether the tail was positioned (`false` → derived default). */
    private boolean tailSet;
    /** Bumped on every mutation so the session can rebuild cached textures. */
    private int version;
    /** Creation order. */
    public final long created = createdCounter++;
    /**
     * Explicit z-position restored by {@link #copy} and {@link #fromJson}.
     * -1 means "unset": {@link #order()} falls back to {@link #created}.
     */
    private long createdOverride = -1L;

    /** This annotation's position in the drawing order; see {@link #createdOverride}. */
    public long order() {
        // A negative override means no explicit position was restored.
        return createdOverride >= 0 ? createdOverride : created;
    }

    /** Restores a drawing at an explicit z-position. */
    private TextAnnotation(int x, int y, int color, int size, Style style, long created) {
        this(x, y, color, size, style);
        this.createdOverride = created;
    }

    /** Step badges paint a number inside a filled circle. */
    public boolean isStep() {
        return style == Style.STEP;
    }

    /** Sticker badges paint art instead of text in a size × size box. */
    public boolean isSticker() {
        return style == Style.STICKER;
    }

    /** Vector styles: lines, arrows, pen strokes, highlights and basic shapes. */
    public boolean isShape() {
        return switch (style) {
            case LINE, ARROW, HIGHLIGHT, PEN, RECT, ELLIPSE, ROUND_RECT, TRIANGLE,
                    DIAMOND, PENTAGON, HEXAGON, STAR, HEART, PLUS -> true;
            default -> false;
        };
    }

    /** Two-endpoint shapes (line/arrow). */
    public boolean hasEndpoints() {
        return style == Style.LINE || style == Style.ARROW;
    }

    /** Replaces the points from absolute vertices, recomputing the box around them. */
    public void setPoints(float[] absolute) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < absolute.length; i += 2) {
            minX = Math.min(minX, absolute[i]);
            maxX = Math.max(maxX, absolute[i]);
            minY = Math.min(minY, absolute[i + 1]);
            maxY = Math.max(maxY, absolute[i + 1]);
        }
        // Floor the minimum and ceil the extent so the integer box covers every fractional vertex.
        // Width and height are at least 1, so a horizontal or vertical line still gets a box; for
        // example, (10.5, 20.2)–(30.7, 20.2) gives x=10, y=20, w=21, h=1.
        x = (int) Math.floor(minX);
        y = (int) Math.floor(minY);
        shapeW = Math.max(1, (int) Math.ceil(maxX - x));
        shapeH = Math.max(1, (int) Math.ceil(maxY - y));
        // Points are stored relative to the new top-left, so moving x/y moves the shape without
        // touching the array.
        points = new float[absolute.length];
        for (int i = 0; i + 1 < absolute.length; i += 2) {
            points[i] = absolute[i] - x;
            points[i + 1] = absolute[i + 1] - y;
        }
        touch();
    }

    /** The points back in absolute canvas coordinates. */
    public float[] absolutePoints() {
        float[] out = new float[points.length];
        for (int i = 0; i + 1 < out.length; i += 2) {
            out[i] = points[i] + x;
            out[i + 1] = points[i + 1] + y;
        }
        return out;
    }

    // ------------------------------------------------------------------ //
    // Rotation                                                           //
    // ------------------------------------------------------------------ //

    /** Rotation pivot: the layout-box centre — fixed for every style. */
    public double centerX() {
        return x + layout().boxW / 2.0;
    }

    public double centerY() {
        return y + layout().boxH / 2.0;
    }

    /** World → unrotated-local; all the style math runs in local space. */
    public double[] toLocal(double ix, double iy) {
        return rotate(ix, iy, centerX(), centerY(), -rotation);
    }

    /** Unrotated-local → world. */
    public double[] toWorld(double lx, double ly) {
        return rotate(lx, ly, centerX(), centerY(), rotation);
    }

    /** Rotates {@code p} by {@code degrees} clockwise around {@code c}
     * (screen-down axis, AffineTransform.rotate convention). */
    public static double[] rotate(double px, double py, double cx, double cy, double degrees) {
        if (degrees == 0) return new double[] {px, py};
        double r = Math.toRadians(degrees);
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        double dx = px - cx;
        double dy = py - cy;
        return new double[] {cx + dx * cos - dy * sin, cy + dx * sin + dy * cos};
    }

    /** Special styles render as art rather than text. */
    public boolean isGraphic() {
        return isStep() || isSticker() || isShape();
    }

    public TextAnnotation(int x, int y, int color, int size, Style style) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.size = size;
        this.style = style;
    }

    public TextAnnotation copy() {
        // The private constructor pins the copy to this annotation's z-position, so it keeps its
        // place in the drawing order even though it also consumes a fresh created value. Version
        // is not copied and starts at 0.
        TextAnnotation c = new TextAnnotation(x, y, color, size, style, order());
        c.text = this.text;
        c.fontFamily = this.fontFamily;
        c.bold = this.bold;
        c.background = this.background;
        c.sticker = this.sticker;
        c.rotation = this.rotation;
        c.thickness = this.thickness;
        c.fill = this.fill;
        c.dashed = this.dashed;
        c.arrowHead = this.arrowHead;
        c.outline = this.outline;
        c.shapeW = this.shapeW;
        c.shapeH = this.shapeH;
        c.points = this.points.clone();
        c.tailDx = this.tailDx;
        c.tailDy = this.tailDy;
        c.tailSet = this.tailSet;
        return c;
    }

    /** A copy that counts as newly drawn (a duplicate or a paste): it takes the next place in the drawing order. */
    public TextAnnotation duplicate() {
        TextAnnotation c = copy();
        c.createdOverride = -1L;
        return c;
    }

    // ------------------------------------------------------------------ //
    // Persistence                                                        //
    // ------------------------------------------------------------------ //

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("style", style.name());
        o.addProperty("order", order());
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("color", color);
        o.addProperty("size", size);
        // Empty or default values are omitted; fromJson restores the same defaults when they are
        // absent.
        if (!text.isEmpty()) o.addProperty("text", text);
        if (fontFamily != null) o.addProperty("font", fontFamily);
        o.addProperty("bold", bold);
        if (background != null) o.addProperty("background", background);
        if (!sticker.isEmpty()) o.addProperty("sticker", sticker);
        o.addProperty("rotation", rotation);
        o.addProperty("thickness", thickness);
        if (fill) o.addProperty("fill", true);
        if (dashed) o.addProperty("dashed", true);
        if (arrowHead != ArrowHead.FILLED) o.addProperty("arrowHead", arrowHead.name());
        if (outline) o.addProperty("outline", true);
        o.addProperty("w", shapeW);
        o.addProperty("h", shapeH);
        if (points.length > 0) {
            JsonArray pts = new JsonArray();
            for (float p : points) pts.add(p);
            o.add("points", pts);
        }
        if (tailSet) {
            o.addProperty("tailX", tailDx);
            o.addProperty("tailY", tailDy);
        }
        return o;
    }

    public static TextAnnotation fromJson(JsonObject o) {
        Style style = Style.valueOf(o.get("style").getAsString());
        // A missing order yields -1, which leaves createdOverride unset, so order() falls back to
        // the freshly assigned created value.
        long order = o.has("order") ? o.get("order").getAsLong() : -1L;
        TextAnnotation a = new TextAnnotation(
                o.get("x").getAsInt(), o.get("y").getAsInt(),
                o.get("color").getAsInt(), o.get("size").getAsInt(), style, order);
        // Advance the shared counter past every restored position so annotations created
        // afterwards sort above loaded ones; for example, a restored order of 41 leaves the
        // counter at 42 or higher. A missing order (-1) only forces it to at least 0.
        a.createdCounter = Math.max(a.createdCounter, order + 1);
        if (o.has("text")) a.text = o.get("text").getAsString();
        if (o.has("font")) a.fontFamily = o.get("font").getAsString();
        if (o.has("bold")) a.bold = o.get("bold").getAsBoolean();
        if (o.has("background")) a.background = o.get("background").getAsInt();
        if (o.has("sticker")) a.sticker = o.get("sticker").getAsString();
        if (o.has("rotation")) a.rotation = o.get("rotation").getAsFloat();
        if (o.has("thickness")) a.thickness = o.get("thickness").getAsInt();
        // These flags default to false when absent, matching toJson, which writes them only when
        // true.
        a.fill = o.has("fill") && o.get("fill").getAsBoolean();
        a.dashed = o.has("dashed") && o.get("dashed").getAsBoolean();
        a.outline = o.has("outline") && o.get("outline").getAsBoolean();
        if (o.has("arrowHead")) {
            try {
                a.arrowHead = ArrowHead.valueOf(o.get("arrowHead").getAsString());
            } catch (IllegalArgumentException ignored) {
                // Unknown value — keep the default head.
            }
        }
        // Height is read only alongside width; toJson always writes both.
        if (o.has("w")) {
            a.shapeW = o.get("w").getAsInt();
            a.shapeH = o.get("h").getAsInt();
        }
        if (o.has("points")) {
            JsonArray pts = o.getAsJsonArray("points");
            a.points = new float[pts.size()];
            for (int i = 0; i < pts.size(); i++) a.points[i] = pts.get(i).getAsFloat();
        }
        // A stored tail marks it as positioned; otherwise the default tail is derived later.
        if (o.has("tailX")) {
            a.tailDx = o.get("tailX").getAsInt();
            a.tailDy = o.get("tailY").getAsInt();
            a.tailSet = true;
        }
        return a;
    }

    // ------------------------------------------------------------------ //
    // Versioning & tail                                                  //
    // ------------------------------------------------------------------ //

    /** Marks the annotation as changed so the session rebuilds its texture. */
    public void touch() {
        version++;
    }

    public int version() {
        return version;
    }

    public void setStyle(Style style) {
        this.style = style;
        // A default tail is only placed the first time; a tail the user positioned survives later
        // style switches.
        if (style == Style.BUBBLE && !tailSet) resetTail();
        touch();
    }

    /** Pins the bubble tail tip at absolute canvas coordinates. */
    public void setTail(int tipX, int tipY) {
        tailDx = tipX - x;
        tailDy = tipY - y;
        tailSet = true;
        touch();
    }

    /** Positions the tail under the bottom edge, hanging just outside the box. */
    private void resetTail() {
        Layout l = layout();
        // For example, boxW 100 and size 20 put the tip 25 px in from the left and 18 px below the
        // box.
        tailDx = Math.round(l.boxW * 0.25f);
        tailDy = l.boxH + Math.round(size * 0.9f);
        tailSet = true;
    }

    /** Absolute tail tip. */
    public int tailX() {
        return x + tailDx;
    }

    public int tailY() {
        return y + tailDy;
    }

    // ------------------------------------------------------------------ //
    // Geometry                                                           //
    // ------------------------------------------------------------------ //

    /** Resolved geometry of the layout box and its text lines. */
    public record Layout(int boxW, int boxH, int padX, int padY, float lineH,
                         float baselineOffset, String[] lines, int[] lineWidths,
                         Font font, float radius) {
    }

    /** Font at this annotation's size. See {@link #baseFont} for the no-size base. */
    public Font font() {
        return baseFont(fontFamily, bold).deriveFont((float) size);
    }

    /**
     * The base font for a family — null family is the bundled Poppins.
     * System fonts are cached per family and weight.
     */
    public static Font baseFont(@Nullable String family, boolean bold) {
        if (family == null) return BASE_FONT;
        // The cache key separates weights; fonts are created at size 1 and sized later by
        // deriveFont in font().
        return SYSTEM_FONTS.computeIfAbsent(family + (bold ? "|b" : "|r"),
                k -> new Font(family, bold ? Font.BOLD : Font.PLAIN, 1));
    }

    public Layout layout() {
        Font font = font();
        FontMetrics fm = METRICS.getFontMetrics(font);
        // The -1 limit keeps trailing empty strings, so "a\n" yields ["a", ""] and the caret has a
        // line to sit on after a final newline.
        String[] lines = text.split("\n", -1);
        int[] widths = new int[lines.length];
        // Minimum text width is a third of the size (at least 2), so empty text still has a
        // clickable box; size 30 gives 10.
        int textW = Math.max(2, size / 3);
        for (int i = 0; i < lines.length; i++) {
            widths[i] = fm.stringWidth(lines[i]);
            textW = Math.max(textW, widths[i]);
        }

        if (style == Style.STICKER) {
            // Stickers paint into a square of the glyph size, with no padding.
            return new Layout(size, size, 0, 0, size, 0, lines, widths, font, 0);
        }

        if (isShape()) {
            // Shapes ignore the text and use their stored box, at least 1×1.
            return new Layout(Math.max(1, shapeW), Math.max(1, shapeH), 0, 0,
                    1, 0, lines, widths, font, 0);
        }

        if (style == Style.STEP) {
            int d = Math.round(size * 1.5f);
            float lineH = d;
            // Centre ascent + descent inside the circle; size 20 gives a 30 px diameter.
            float base = (d - (fm.getAscent() + fm.getDescent())) / 2f + fm.getAscent();
            return new Layout(d, d, 0, 0, lineH, base, lines, widths, font, d / 2f);
        }

        float lineH = size * 1.25f;
        float baseline = (lineH - (fm.getAscent() + fm.getDescent())) / 2f + fm.getAscent();
        // For example, two lines at size 20: lineH 25, textH 50, padX 11, padY 6.
        int textH = Math.round(lines.length * lineH);
        // PLAIN styles get a box-sized (invisible) layout: everything that
        // places text or handles downstream runs on the same code paths as the
        // framed styles, the box just contributes nothing visually.
        int padX = style == Style.PLAIN ? 0 : Math.round(size * 0.55f);
        int padY = style == Style.PLAIN ? 0 : Math.round(size * 0.3f);
        int boxW = textW + padX * 2;
        int boxH = textH + padY * 2;
        // The bubble radius is capped at half the box height so short bubbles become a pill rather
        // than an overlapping arc.
        float radius = style == Style.BUBBLE ? Math.min(boxH / 2f, size * 0.8f) : size * 0.35f;
        return new Layout(boxW, boxH, padX, padY, lineH, baseline, lines, widths, font, radius);
    }

    /** Canvas rectangle of the layout box (tail excluded). */
    public Rectangle box() {
        Layout l = layout();
        return new Rectangle(x, y, l.boxW, l.boxH);
    }

    /**
     * Canvas bounds for dirty-rect repaints: the layout box (bubbles union the
     * tail tip in), grown by a margin, then widened to the rotated corners.
     */
    public Rectangle paintBounds() {
        Layout l = layout();
        Rectangle r = new Rectangle(x, y, l.boxW, l.boxH);
        if (style == Style.BUBBLE) r.add(tailX(), tailY());
        // Shapes grow by 3 × thickness + 4 (thickness 5 gives 19 px); text grows by a sixth of
        // size, at least 2.
        int margin = isShape() ? thickness * 3 + 4 : Math.max(2, size / 6);
        r.grow(margin, margin);
        if (rotation == 0) return r;
        // Union of the rotated box corners.
        double cx = centerX();
        double cy = centerY();
        Rectangle out = null;
        // The grown rectangle's corners rotate around the layout-box centre, the same pivot
        // paint() uses, so the bounds follow the drawn pixels.
        double[][] corners = {{r.x, r.y}, {r.x + r.width, r.y},
                {r.x, r.y + r.height}, {r.x + r.width, r.y + r.height}};
        for (double[] c : corners) {
            double[] w = rotate(c[0], c[1], cx, cy, rotation);
            Rectangle p = new Rectangle((int) Math.floor(w[0]), (int) Math.floor(w[1]), 1, 1);
            out = out == null ? p : out.union(p);
        }
        return out;
    }

    /** Hit test against the layout box, inflated a touch so it stays grabbable
     * at low {@code size}; lines, arrows and pen strokes test their segments.
     * Rotation-aware: the query point is unrotated into this annotation's
     * local frame first. */
    public boolean contains(double ix, double iy) {
        double[] local = toLocal(ix, iy);
        ix = local[0];
        iy = local[1];
        Layout l = layout();
        if (style == Style.LINE || style == Style.ARROW || style == Style.PEN) {
            // The grab band is half the stroke plus 6 px, so thickness 5 gives 8.5 px either side.
            double tolerance = thickness / 2.0 + 6;
            float[] p = absolutePoints();
            // Two points is a single dot; any more is tested along each segment,
            // never the bounding box.
            if (p.length == 2) {
                // A single point is a dot, tested by distance from it.
                return Math.hypot(ix - p[0], iy - p[1]) <= tolerance;
            }
            // i + 3 < length ensures both endpoints of each segment exist.
            for (int i = 0; i + 3 < p.length; i += 2) {
                if (segmentDistance(ix, iy, p[i], p[i + 1], p[i + 2], p[i + 3]) <= tolerance) return true;
            }
            return false;
        }
        // Text boxes are inflated by a sixth of size (at least 3); shapes by half the stroke plus
        // 4.
        int slop = isShape() ? thickness / 2 + 4 : Math.max(3, size / 6);
        return ix >= x - slop && iy >= y - slop
                && ix < x + l.boxW + slop && iy < y + l.boxH + slop;
    }

    /** Distance from a point to a segment — click targeting for the line tools. */
    private static double segmentDistance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double len = dx * dx + dy * dy;
        // Projection of the point onto the segment, clamped to [0, 1] so the nearest point stays
        // on it; a zero-length segment measures to its start.
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    /**
     * Caret position for a character index, in canvas space.
     *
     * @return {x, topY, lineH}
     */
    public float[] caret(int index) {
        Layout l = layout();
        int line = 0;
        int col = index;
        // Each line consumes its length plus one for the newline. An index past the end clamps to
        // the end of the last line.
        for (int i = 0; i < l.lines.length; i++) {
            if (col <= l.lines[i].length()) {
                line = i;
                break;
            }
            col -= l.lines[i].length() + 1;
            line = i + 1;
        }
        line = Math.min(line, l.lines.length - 1);
        col = Math.max(0, Math.min(col, l.lines[line].length()));

        FontMetrics fm = METRICS.getFontMetrics(l.font);
        // The caret x comes from the measured prefix width, so it matches kerning.
        float cx = x + l.padX + fm.stringWidth(l.lines[line].substring(0, col));
        float top = y + l.padY + line * l.lineH;
        return new float[]{cx, top, l.lineH};
    }

    /** Character index nearest to an absolute canvas position (for placing the caret by click). */
    public int indexAt(double ix, double iy) {
        double[] local = toLocal(ix, iy); // rotation-aware, like contains()
        ix = local[0];
        iy = local[1];
        Layout l = layout();
        // Rows outside the text clamp to the first or last line.
        int line = (int) Math.floor((iy - y - l.padY) / l.lineH);
        line = Math.max(0, Math.min(l.lines.length - 1, line));
        FontMetrics fm = METRICS.getFontMetrics(l.font);
        String s = l.lines[line];
        double rel = ix - x - l.padX;
        int col = s.length();
        for (int i = 0; i < s.length(); i++) {
            // The midpoint of character i: clicking to the right of it puts the caret after that
            // character.
            int mid = (fm.stringWidth(s.substring(0, i)) + fm.stringWidth(s.substring(0, i + 1))) / 2;
            if (rel < mid) {
                col = i;
                break;
            }
        }
        int index = 0;
        for (int i = 0; i < line; i++) index += l.lines[i].length() + 1;
        return index + col;
    }

    // ------------------------------------------------------------------ //
    // Painting                                                           //
    // ------------------------------------------------------------------ //

    /** The resolved fill: the user's pick, or the luminance-aware auto contrast. */
    public int backgroundColor() {
        return background != null ? background : autoBackground();
    }

    /** Luminance-picked fill — dark text gets a light box and vice versa. */
    public int autoBackground() {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        float lum = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f;
        // Alpha is carried in the returned ARGB ints; the 0.55 luminance threshold decides light
        // text.
        return lum > 0.55f ? 0xEB15191E : 0xFAFFFFFF;
    }

    /** The annotation's background as a paintable/hit-testable shape. */
    public Shape backgroundShape(Layout l) {
        if (style == Style.STEP) {
            return new Ellipse2D.Float(x, y, l.boxW, l.boxH);
        }
        RoundRectangle2D.Float rect = new RoundRectangle2D.Float(
                x, y, l.boxW, l.boxH, l.radius * 2, l.radius * 2);
        if (style != Style.BUBBLE) return rect;

        Area area = new Area(rect);
        Shape tail = tailShape(l);
        if (tail != null) area.add(new Area(tail));
        return area;
    }

    /** Tapered wedge from the nearest box edge to the tail tip, or null when the tip lies inside the box. */
    private Shape tailShape(Layout l) {
        float left = x, top = y, right = x + l.boxW, bottom = y + l.boxH;
        float tx = tailX(), ty = tailY();
        float half = size * 0.4f;
        // The root is pushed inside the box edge so the union with the rounded rectangle has no
        // seam between body and tail.
        float inset = Math.max(2f, l.radius * 0.5f);
        Path2D.Float p = new Path2D.Float();

        // Above or below takes precedence: a tip that is both below and beside the box gets a
        // bottom-edge tail.
        if (ty >= bottom || ty <= top) {
            boolean below = ty >= bottom;
            float edge = below ? bottom - inset : top + inset;
            // Clamp so the root keeps clear of the corner radius.
            float lo = left + l.radius + half;
            float hi = right - l.radius - half;
            // When the box is too narrow for the clamp range, the root is centred on the edge
            // instead.
            float cx = lo > hi ? (left + right) / 2f : Math.max(lo, Math.min(hi, tx));
            float mid = edge + (ty - edge) * 0.55f;
            p.moveTo(cx - half, edge);
            p.quadTo(cx - half * 0.2f, mid, tx, ty);
            p.quadTo(cx + half * 0.5f, mid, cx + half, edge);
        } else if (tx <= left || tx >= right) {
            boolean leftSide = tx <= left;
            float edge = leftSide ? left + inset : right - inset;
            float lo = top + l.radius * 0.6f + half;
            float hi = bottom - l.radius * 0.6f - half;
            float cy = lo > hi ? (top + bottom) / 2f : Math.max(lo, Math.min(hi, ty));
            float mid = edge + (tx - edge) * 0.55f;
            p.moveTo(edge, cy - half);
            p.quadTo(mid, cy - half * 0.2f, tx, ty);
            p.quadTo(mid, cy + half * 0.5f, edge, cy + half);
        } else {
            // Tip inside the box — nothing to attach.
            return null;
        }
        p.closePath();
        return p;
    }

    public void paint(Graphics2D g) {
        // The transform is restored in finally so a failure while painting cannot leave the
        // caller's graphics rotated.
        AffineTransform saved = g.getTransform();
        if (rotation != 0) g.rotate(Math.toRadians(rotation), centerX(), centerY());
        try {
            paintUnrotated(g);
        } finally {
            g.setTransform(saved);
        }
    }

    private void paintUnrotated(Graphics2D g) {
        // These hints are set on the caller's graphics and stay set after return.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        Layout l = layout();
        if (style == Style.STEP) {
            paintStep(g, l);
            return;
        }
        if (isShape()) {
            paintShape(g);
            return;
        }
        if (style == Style.STICKER) {
            BufferedImage art = StickerLibrary.image(sticker);
            if (art != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        StickerLibrary.isPixelArt(sticker)
                                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                                : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(art, x, y, l.boxW, l.boxH, null);
            }
            return;
        }

        // Soft drop shadow: one low-alpha copy of the background shape,
        // offset downwards, then the fill on top.
        if (style != Style.PLAIN) {
            Shape shape = backgroundShape(l);
            float drop = Math.max(1f, size * 0.08f);
            // Translate down for the shadow, then back by the same amount before the real fill.
            g.translate(0, drop);
            g.setColor(new Color(0, 0, 0, 60));
            g.fill(shape);
            g.translate(0, -drop);
            g.setColor(new Color(backgroundColor(), true));
            g.fill(shape);
        }

        g.setFont(l.font);

        // PLAIN text gets an offset shadow copy instead: dark behind light
        // text, light behind dark text.
        if (style == Style.PLAIN) {
            float off = Math.max(1f, size * 0.06f);
            // The dark auto background is chosen exactly when the text is light, so this
            // comparison reuses the same luminance test.
            boolean lightText = autoBackground() == 0xEB15191E;
            g.setColor(lightText ? new Color(0, 0, 0, 150) : new Color(255, 255, 255, 150));
            for (int i = 0; i < l.lines.length; i++) {
                float baseline = y + l.padY + i * l.lineH + l.baselineOffset;
                g.drawString(l.lines[i], x + l.padX + off * 0.5f, baseline + off);
            }
        }

        // Contrasting glyph outline, drawn under the text fill.
        if (outline) {
            // The outline is stroked before the text fill, so the inner half of the stroke ends up
            // under the glyphs.
            FontRenderContext frc = g.getFontRenderContext();
            g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.16f),
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(outlineColor(), true));
            for (int i = 0; i < l.lines.length; i++) {
                // Empty lines have no glyphs to outline.
                if (l.lines[i].isEmpty()) continue;
                float baseline = y + l.padY + i * l.lineH + l.baselineOffset;
                g.draw(l.font.createGlyphVector(frc, l.lines[i]).getOutline(x + l.padX, baseline));
            }
        }

        g.setColor(new Color(color, true));
        for (int i = 0; i < l.lines.length; i++) {
            float baseline = y + l.padY + i * l.lineH + l.baselineOffset;
            g.drawString(l.lines[i], x + l.padX, baseline);
        }
    }

    /** High-contrast companion against {@link #color}: near-black for light colours, white otherwise. */
    private int outlineColor() {
        int r = (color >> 16) & 0xFF;
        int gr = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        boolean light = (0.2126f * r + 0.7152f * gr + 0.0722f * b) / 255f > 0.5f;
        return light ? 0xFF101418 : 0xFFFFFFFF;
    }

    /** Draws a vector shape in absolute canvas coordinates in the annotation colour. */
    private void paintShape(Graphics2D g) {
        // Highlights draw nothing here; paintHighlights handles them for all annotations at once.
        if (style == Style.HIGHLIGHT) return; // painted as one pass by paintHighlights
        g.setColor(new Color(color, true));
        BasicStroke solid = new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        // Dash and gap scale with thickness; thickness 5 gives a 9 px dash and a 15 px gap.
        BasicStroke stroke = dashed
                ? new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                10f, new float[] {Math.max(2f, thickness * 1.8f), thickness * 2.4f + 3f}, 0f)
                : solid;
        g.setStroke(stroke);
        float half = thickness / 2f;
        switch (style) {
            case LINE, PEN -> {
                float[] p = absolutePoints();
                if (p.length == 2) {
                    // A click without a drag still draws something: a dot.
                    g.fill(new Ellipse2D.Float(p[0] - half, p[1] - half, thickness, thickness));
                } else if (p.length >= 4) {
                    Path2D.Float path = new Path2D.Float();
                    path.moveTo(p[0], p[1]);
                    for (int i = 2; i + 1 < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
                    g.draw(path);
                }
            }
            case ARROW -> {
                float[] p = absolutePoints();
                if (p.length >= 4) {
                    double angle = Math.atan2(p[3] - p[1], p[2] - p[0]);
                    // Body and head are merged into one Area and filled once, so with a
                    // translucent colour the overlap is not blended twice. The body may be dashed,
                    // but the open chevron always uses the solid stroke so the head is never
                    // broken up.
                    Area arrow = new Area(stroke.createStrokedShape(
                            new Line2D.Float(p[0], p[1], p[2], p[3])));
                    switch (arrowHead) {
                        case OPEN -> arrow.add(new Area(solid.createStrokedShape(
                                arrowTip(p[2], p[3], angle, false))));
                        case DOUBLE -> {
                            arrow.add(new Area(arrowTip(p[2], p[3], angle, true)));
                            // The tail-end head points the opposite way, so the angle is turned by
                            // half a turn.
                            arrow.add(new Area(arrowTip(p[0], p[1], angle + Math.PI, true)));
                        }
                        case DOT -> {
                            arrow.add(new Area(arrowTip(p[2], p[3], angle, true)));
                            float r = Math.max(4f, thickness * 1.3f);
                            arrow.add(new Area(new Ellipse2D.Float(
                                    p[0] - r, p[1] - r, r * 2, r * 2)));
                        }
                        default -> arrow.add(new Area(arrowTip(p[2], p[3], angle, true)));
                    }
                    g.fill(arrow);
                }
            }
            case RECT, ELLIPSE, ROUND_RECT, TRIANGLE, DIAMOND, PENTAGON, HEXAGON, STAR,
                    HEART, PLUS -> {
                // Filled shapes use the full box, since no stroke is drawn.
                if (fill) {
                    g.fill(Shapes.path(style, x, y, shapeW, shapeH));
                } else {
                    // Inset by half the stroke so the outline stays inside the layout box.
                    g.draw(Shapes.path(style, x + half, y + half,
                            shapeW - thickness, shapeH - thickness));
                }
            }
            default -> {
            }
        }
    }

    /** Two-wing head at the arrow tip; {@code closed} closes the path (filled head vs open chevron). */
    private Shape arrowTip(double x, double y, double angle, boolean closed) {
        // Head length is 3.2 × thickness, at least 10; thickness 5 gives 16. The open chevron
        // spreads slightly wider than the closed head.
        double head = Math.max(10, thickness * 3.2);
        double spread = Math.toRadians(closed ? 28 : 32);
        Path2D.Float tip = new Path2D.Float();
        tip.moveTo(x - head * Math.cos(angle - spread), y - head * Math.sin(angle - spread));
        tip.lineTo(x, y);
        tip.lineTo(x - head * Math.cos(angle + spread), y - head * Math.sin(angle + spread));
        if (closed) tip.closePath();
        return tip;
    }

    /**
     * Dims the canvas once, leaving every highlighter area (rounded, rotated
     * with its annotation) undimmed. Does nothing when there are no highlights.
     */
    public static void paintHighlights(Graphics2D g, List<TextAnnotation> annotations,
                                       int imageW, int imageH) {
        Area bright = new Area();
        boolean any = false;
        for (TextAnnotation a : annotations) {
            if (a.style != Style.HIGHLIGHT) continue;
            any = true;
            // Corner radius is the smaller of one third of the highlight's short side and 1.2% of
            // the image's short side (at least 8). For example, on 1920×1080 with a 30×30
            // highlight, min(10, max(8, 12.96)) = 10.
            float radius = Math.min(Math.min(a.shapeW, a.shapeH) / 3f,
                    Math.max(8f, Math.min(imageW, imageH) * 0.012f));
            Area box = new Area(new RoundRectangle2D.Float(
                    a.x, a.y, a.shapeW, a.shapeH, radius * 2, radius * 2));
            if (a.rotation != 0) {
                box.transform(AffineTransform.getRotateInstance(
                        Math.toRadians(a.rotation), a.centerX(), a.centerY()));
            }
            bright.add(box);
        }
        if (!any) return;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Dimming is one fill of the canvas minus the union of all highlight areas, so overlapping
        // highlights never compound and everything outside them gets a single 150-alpha pass.
        Area outside = new Area(new Rectangle(0, 0, imageW, imageH));
        outside.subtract(bright);
        g.setColor(new Color(0, 0, 0, 150));
        g.fill(outside);
    }

    private void paintStep(Graphics2D g, Layout l) {
        Shape circle = backgroundShape(l);

        // Soft shadow, matching text styles: one low-alpha copy of the circle
        // offset downwards, then the opaque fill.
        float drop = Math.max(1f, size * 0.08f);
        g.translate(0, drop);
        g.setColor(new Color(0, 0, 0, 70));
        g.fill(circle);
        g.translate(0, -drop);
        // Alpha is forced to opaque so the badge is never translucent.
        g.setColor(new Color(0xFF000000 | color));
        g.fill(circle);

        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.09f)));
        g.setColor(new Color(0xFF, 0xFF, 0xFF, 230));
        g.draw(circle);

        g.setFont(l.font);
        FontMetrics fm = g.getFontMetrics();
        // An empty step badge shows "?".
        String number = text.isEmpty() ? "?" : text;
        float tx = x + (l.boxW - fm.stringWidth(number)) / 2f;
        int r = (color >> 16) & 0xff;
        int gr = (color >> 8) & 0xff;
        int b = color & 0xff;
        // The badge number is dark on light fills and white otherwise.
        boolean light = (0.2126f * r + 0.7152f * gr + 0.0722f * b) / 255f > 0.6f;
        g.setColor(light ? new Color(0x15191E) : Color.WHITE);
        g.drawString(number, tx, y + l.baselineOffset);
    }

    // ------------------------------------------------------------------ //
    // Font                                                               //
    // ------------------------------------------------------------------ //

    private static Font loadFont() {
        // A missing resource or a failed load falls back to bold SansSerif; only the failure is
        // logged.
        try (InputStream in = TextAnnotation.class.getResourceAsStream(
                "/assets/screenshoting-overhaul/font/poppins-semibold.ttf")) {
            if (in != null) return Font.createFont(Font.TRUETYPE_FONT, in);
        } catch (Exception e) {
            ScreenShotingOverhaul.LOGGER.warn("Failed to load Poppins for text labels, using SansSerif", e);
        }
        return new Font(Font.SANS_SERIF, Font.BOLD, 12);
    }

    private static Graphics2D createMetricsGraphics() {
        // Fractional metrics match the hints paint() sets, so measured widths agree with the drawn
        // text.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return g;
    }
}
