package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.edit.Shapes;
import cc.belrovel.ssoh.client.edit.TextAnnotation;
import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The properties panel, docked on the <em>right</em> edge and visible only while an annotation is
 * selected. It edits the selection live. Numeric fields: drag horizontally to scrub a value, click
 * once to type — type, nudge with the arrows, {@code Enter} to commit, {@code Esc} to cancel.
 *
 * <p>Nothing here holds the selected annotation; it reads/edits it through the {@link Host}.
 */
public final class Inspector {

    /** Panel width. */
    public static final int WIDTH = 168;

    private static final int PAD = 8;
    private static final int FIELD_H = 18;
    private static final int LABEL_H = 13;

    /** What the panel reads from and acts on in the editor. */
    public interface Host {

        /** The live selection to inspect, or {@code null} when the panel isn't showing. */
        @Nullable TextAnnotation selected();

        /** Zero-based stacking position of the selection (back → front) and the total count. */
        int layerIndex();

        int layerCount();

        /** Move the selection within the stack — a large {@code delta} sends it to a front/back end. */
        void reorder(int delta);

        /** Snapshot before a multi-event edit (a drag) so it undoes as one step. */
        void beginChange();

        /** Mutate the selection through {@code edit}. */
        void change(Consumer<TextAnnotation> edit, boolean commitAsDefault);

        /** Type directly into the selected text annotation. */
        void editText();

        /** Whether the host is typing into a selected annotation's text right now. */
        boolean editingText();

        /** Caret offset into the selected text (for following it down long annotations). */
        int caret();

        /** Whether the selected text is all highlighted (drawn as a selection band). */
        boolean textSelectedAll();

        /** Apply a style to the selection. */
        void setStyle(TextAnnotation.Style style);

        /** Open the font picker. */
        void openFont();

        /** The selection's font name, as shown in the panel. */
        String fontName();

        /** Open the colour picker for the selection's colour or its background, anchored at the panel. */
        void openColor(int anchorX, int anchorY, boolean background);

        /**
         * Whether the picker for that colour is open; the matching swatch draws highlighted.
         */
        boolean colorOpen(boolean background);

        void duplicate();

        void delete();

        /** Close the panel by dropping the selection. */
        void deselect();

        /** Write the selection's style back to the tool defaults. */
        void rememberStyle(TextAnnotation annotation);
    }

    /** Whether {@link #pass} lays out and reports hover, or also dispatches clicks/presses. */
    private enum Mode { RENDER, CLICK }

    private final Font font;
    private final Host host;
    private final Anim appear = new Anim(0f);

    private int x;
    private int y;
    /** Available height; the panel draws at most {@link #h}{@code ≤ maxH}. */
    private int maxH;
    /** Drawn height — the content height, capped at {@link #maxH}. Refreshed each frame. */
    private int h;
    /** Natural content height measured by the last layout pass. */
    private int contentH;
    /** Vertical scroll offset, 0..{@code contentH - h}. */
    private double scroll;

    private Mode mode = Mode.RENDER;
    /**
     * This is null during a click pass, so the drawing helpers do nothing and only hit-testing
     * runs.
     */
    private @Nullable GuiGraphicsExtractor g;
    private double mx;
    private double my;
    private boolean consumed;

    private boolean hoverPointer;
    private @Nullable String hoverTip;

    /** Set when a click lands on the value field already being typed into, so it stays open. */
    private boolean clickedTypingField;

    // Scrub: a press on a value field; movement past a tiny threshold scrubs, a still release types.
    private @Nullable String pressKey;
    private double pressX;
    private double pressValue;
    private double pressStep;
    private double pressMin;
    private double pressMax;
    private boolean scrubbed;
    private @Nullable DoubleConsumer pressApply;

    // Type: the value field currently being typed into.
    private @Nullable String typingKey;
    private @Nullable DoubleConsumer typingApply;
    private double typingStep;
    private double typingMin;
    private double typingMax;
    private String buffer = "";
    /** After opening, the first keystroke replaces the value rather than appending to it. */
    private boolean bufferSelectAll;

    public Inspector(Font font, Host host) {
        this.font = font;
        this.host = host;
    }

    /** Dock the panel with its right edge at {@code right}, its top at {@code top}, at most {@code maxH} tall. */
    public void setBounds(int right, int top, int maxH) {
        this.x = right - WIDTH;
        this.y = top;
        // The available height is never taken below 60.
        this.maxH = Math.max(60, maxH);
    }

    /** Whether the point lies within the panel's drawn area. */
    public boolean contains(double px, double py) {
        return Ui.inside(px, py, x, y, WIDTH, h);
    }

    /** True while a numeric field is open for typing — the host routes keys here meanwhile. */
    public boolean isTyping() {
        return typingKey != null;
    }

    /** True while a scrub/click press on a value field is held (so its drag can apply). */
    public boolean isPressing() {
        return pressKey != null;
    }

    /** Hide the panel at once, dropping any open field or press and restarting the slide-in. */
    public void hide() {
        typingKey = null;
        pressKey = null;
        // Resetting the animation makes the next show slide in from 12 px to the right.
        appear.set(0f);
    }

    // --- Input --------------------------------------------------------------

    /** A mouse press at {@code (px, py)}; returns whether the panel took it. */
    public boolean mouseClicked(double px, double py) {
        if (!contains(px, py)) {
            commit();          // click away from the panel commits the field being typed into
            return false;
        }
        // Remember whether a field was open before this click, to decide below whether to commit
        // it.
        String typingBefore = typingKey;
        clickedTypingField = false;
        mode = Mode.CLICK;
        mx = px;
        my = py;
        // Only the first widget in pass order that contains the point takes the click; click()
        // sets this flag.
        consumed = false;
        // The click pass walks the same layout as rendering, so hit areas match what was drawn
        // last frame.
        pass();
        mode = Mode.RENDER;
        // The commit runs after the pass, so the clicked widget acts first. If that widget dropped
        // the selection, apply() finds nothing selected and the typed value is discarded.
        if (typingBefore != null && !clickedTypingField) {
            commit();          // clicking another widget still finishes the edit
        }
        return true;
    }

    /** Mouse drag; scrubs the value under an active press once it has moved past the dead-zone. */
    public void mouseDragged(double px) {
        if (pressKey == null || pressApply == null) {
            return;
        }
        double dx = px - pressX;
        // A 2 px dead-zone separates a click from a scrub. The snapshot is taken only once, at the
        // first crossing, so the whole drag undoes as one step.
        if (!scrubbed && Math.abs(dx) > 2) {
            scrubbed = true;
            host.beginChange();
        }
        if (scrubbed) {
            // The value is recomputed from the press-time value on every drag event, not
            // accumulated, at one step per whole pixel of travel. For example, a press value of
            // 10, step 1 and a drag of 12.6 px give 10 + 13 = 23, then clamped to the field's
            // range.
            double v = clamp(pressValue + Math.round(dx) * pressStep, pressMin, pressMax);
            pressApply.accept(v);
        }
    }

    public void mouseReleased() {
        // Commit first so a field that is already open applies its buffer before this one replaces
        // it.
        if (pressKey != null && !scrubbed) {  // a still click (no scrub): open it for typing
            commit();
            typingKey = pressKey;
            typingApply = pressApply;
            typingStep = pressStep;
            typingMin = pressMin;
            typingMax = pressMax;
            // The buffer starts from the value captured at press time, in the same format the
            // field displays.
            buffer = format(pressValue);
            bufferSelectAll = true;
        }
        pressKey = null;
        pressApply = null;
    }

    public boolean mouseScrolled(double px, double py, double amount) {
        if (!contains(px, py)) {
            return false;
        }
        scroll = clamp(scroll - amount * 20, 0, Math.max(0, contentH - h));
        return true;
    }

    /** A key for the open numeric field — erase, nudge, commit/cancel; @return whether consumed. */
    public boolean keyPressed(KeyEvent event) {
        if (typingKey == null) {
            return false;
        }
        int key = event.key();
        if (event.isEscape()) {
            // Esc closes the field without applying the buffer. Values already applied by arrow
            // nudges stay applied.
            typingKey = null;
        } else if (event.isConfirmation() || key == 43) {
            commit();
        } else if (key == 42 || key == 76) {   // erase the last character (or all, while selected)
            // While everything is selected, or when the buffer is already empty, erasing clears
            // it; otherwise it drops one character.
            buffer = bufferSelectAll || buffer.isEmpty() ? "" : buffer.substring(0, buffer.length() - 1);
            bufferSelectAll = false;
        } else if (event.isUp() || event.isDown()) {
            // An unparsable buffer such as "-" or "1.2.3" yields NaN, so the nudge is ignored.
            double v = parse(buffer);
            if (!Double.isNaN(v)) {
                // A nudge is at least 1 and is ×10 with Shift held. It applies at once, and
                // apply() takes a new snapshot for each nudge.
                double step = Math.max(1, typingStep) * (event.hasShiftDown() ? 10 : 1);
                v = clamp(v + (event.isUp() ? step : -step), typingMin, typingMax);
                buffer = format(v);
                bufferSelectAll = false;
                apply(v);
            }
        } else if (event.isSelectAll()) {
            bufferSelectAll = true;
        }
        return true;
    }

    /** A typed character for the open numeric field; accepts digits, '.', ',' and '-'. */
    public boolean charTyped(CharacterEvent event) {
        if (typingKey == null) {
            return false;
        }
        String c = event.codepointAsString();
        // Each event is checked as a single character. Comma is stored as '.', and the buffer is
        // capped at 10 characters. Malformed input is only caught later, when parse() returns NaN.
        if (c.matches("[0-9.,-]")) {
            if (bufferSelectAll) {
                buffer = "";
                bufferSelectAll = false;
            }
            if (buffer.length() < 10) {
                buffer += c.equals(",") ? "." : c;
            }
        }
        return true;
    }

    /** Commit a field in progress (Enter, clicking away) and close it. */
    public void commit() {
        if (typingKey == null) {
            return;
        }
        typingKey = null;
        // An empty or malformed buffer parses to NaN and leaves the annotation unchanged.
        double v = parse(buffer);
        if (!Double.isNaN(v)) {
            apply(clamp(v, typingMin, typingMax));
        }
    }

    private void apply(double v) {
        // Nothing is applied once the selection is gone, for example after a deselect earlier in
        // the same click.
        if (typingApply != null && host.selected() != null) {
            host.beginChange();
            typingApply.accept(v);
        }
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String format(double v) {
        // A value within 0.05 of a whole number shows as that integer (3.04 → "3", -0.02 → "0").
        // Otherwise one decimal is shown (2.46 → "2.5"). Locale.ROOT keeps '.' as the separator,
        // which parse() reads back.
        return Math.abs(v - Math.rint(v)) < 0.05 ? String.valueOf((long) Math.rint(v)) : String.format(Locale.ROOT, "%.1f", v);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    // --- Render -------------------------------------------------------------

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        TextAnnotation annotation = host.selected();
        if (annotation == null) {
            return;              // nothing selected: nothing to show
        }
        // slide runs from 12 px at f = 0 to 0 when fully shown.
        float f = appear.to(1f, 16);
        int slide = Math.round((1f - f) * 12f);
        // contentH comes from the previous pass, so the height lags the content by a frame. Before
        // the first layout it is 0, and the full maxH is used.
        h = Math.min(maxH, contentH > 0 ? contentH : maxH);
        // Re-clamp, because content may have shrunk since the last scroll.
        scroll = clamp(scroll, 0, Math.max(0, contentH - h));

        graphics.nextStratum();
        Ui.shadow(graphics, x + slide, y + 4, WIDTH, h, 10, 18, Theme.fade(0x88000000, f));
        Ui.panel(graphics, x + slide, y, WIDTH, h, 10, Theme.fade(Theme.GLASS, f));

        // One layout pass, at scrolled coordinates, clipped to the panel — render and click agree
        // by construction.
        mode = Mode.RENDER;
        this.g = graphics;
        this.mx = mouseX;
        this.my = mouseY;
        hoverPointer = false;
        hoverTip = null;
        // The clip is inset 1 px top and bottom so scrolled rows do not draw over the rounded
        // border.
        graphics.enableScissor(x, y + 1, x + WIDTH, y + h - 1);
        pass();
        graphics.disableScissor();
        this.g = null;
        // The thumb is drawn only on overflow, which also keeps contentH - h above zero in the
        // division below.
        if (contentH > h) {
            int trackH = h - 12;
            // The thumb is proportional with an 18 px minimum. For example, h 200 and contentH 400
            // give trackH 188, thumbH 94, and thumbY running from y + 6 to y + 100 as scroll goes
            // from 0 to 200.
            int thumbH = Math.max(18, trackH * h / contentH);
            int thumbY = y + 6 + (int) Math.round((trackH - thumbH) * (scroll / (contentH - h)));
            Ui.rect(graphics, x + WIDTH - 5, thumbY, 3, thumbH, 2, Theme.SCROLLBAR);
        }
        if (hoverPointer) {
            Ui.pointer(graphics);
        }
        if (hoverTip != null) {
            Ui.tooltip(hoverTip);
        }
    }

    /** The single layout + render/click pass; every row's Y derives from one running cursor. */
    private void pass() {
        TextAnnotation annotation = host.selected();
        if (annotation == null) {
            return;
        }
        int left = x + PAD;
        int inner = WIDTH - PAD * 2;
        // Rows are laid out from the scrolled top. contentH is measured from this same top, so it
        // does not depend on the scroll.
        int top = y - (int) Math.round(scroll);  // content top, scrolled
        int cy = top + PAD;

        // ---- Header: type icon + name + close -----------------------------
        icon(typeIcon(annotation), left, cy + 1, 11, Theme.ACCENT_HOVER);
        text(Theme.bold(typeName(annotation)), left + 16, cy + 3, Theme.TEXT);
        if (iconButton(Icon.CLOSE, left + inner - 16, cy - 1, 16, 16, "Deselect  (Esc)", false, false, 8)) {
            host.deselect();
            // A click is only reported in a CLICK pass, so these early returns leave contentH as
            // the last render measured it. The rest of the panel is not walked against a changed
            // selection.
            return;
        }
        cy += 22;

        // ---- Layer: order within the stack ----------------------------------
        cy = section("LAYER", left, cy);
        int count = host.layerCount();
        int index = host.layerIndex();
        field(left, cy, inner, FIELD_H, false);
        text(Theme.text("Layer"), left + 6, cy + 5, Theme.TEXT_DIM);
        text(Theme.bold((index + 1) + " of " + count), left + 36, cy + 5, Theme.TEXT);
        int bx = left + inner - 68 - 1;
        // With a single annotation both ends hold, and all four buttons are disabled.
        boolean atBack = index <= 0;
        boolean atFront = index >= count - 1;
        if (iconButton(Icon.LAYER_DOWN, bx, cy + 1, 16, 16, "Send to back  (Ctrl+Shift+[)", false, atBack, 10)) {
            // The extreme deltas ask the host to move the selection all the way to the back or the
            // front.
            host.reorder(Integer.MIN_VALUE);
        }
        if (iconButton(Icon.MINUS, bx + 17, cy + 1, 16, 16, "Back one layer  (Ctrl+[)", false, atBack, 10)) {
            host.reorder(-1);
        }
        if (iconButton(Icon.PLUS, bx + 34, cy + 1, 16, 16, "Forward one layer  (Ctrl+])", false, atFront, 10)) {
            host.reorder(1);
        }
        if (iconButton(Icon.LAYER_UP, bx + 51, cy + 1, 16, 16, "Bring to front  (Ctrl+Shift+])", false, atFront, 10)) {
            host.reorder(Integer.MAX_VALUE);
        }
        cy += FIELD_H + 8;

        // ---- Transform: position + shape ----------------------------------
        cy = section("TRANSFORM", left, cy);
        int half = (inner - 4) / 2;
        // Positions are typed as doubles but stored rounded to int, within ±100000.
        number("x", "X", left, cy, half, annotation.x, "", 1, -100000, 100000, v -> host.change(t -> t.x = (int) Math.round(v), true));
        number("y", "Y", left + half + 4, cy, inner - half - 4, annotation.y, "", 1, -100000, 100000,
                v -> host.change(t -> t.y = (int) Math.round(v), true));
        cy += FIELD_H + 4;
        if (annotation.hasEndpoints()) {
            // A straight annotation is its two endpoints — numeric fields for its length and
            // angle, both changed about its midpoint.
            float[] p = annotation.absolutePoints();
            if (p.length >= 4) {
                double length = Math.hypot(p[2] - p[0], p[3] - p[1]);
                // atan2 gives degrees in (-180, 180], which matches the Angle field's range.
                double angle = Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]));
                // The length is kept at 2 or more. setLine rebuilds both endpoints around the
                // midpoint.
                number("len", "Length", left, cy, half, length, "", 1, 2, 100000,
                        v -> host.change(t -> setLine(t, v, Double.NaN), true));
                number("ang", "Angle", left + half + 4, cy, inner - half - 4, angle, "°", 1, -180, 180,
                        v -> host.change(t -> setLine(t, Double.NaN, v), true));
                cy += FIELD_H + 4;
            }
        } else {
            if (annotation.isShape()) {
                number("w", "W", left, cy, half, annotation.shapeW, "", 1, 2, 100000,
                        v -> host.change(t -> resizeShape(t, (int) Math.round(v), t.shapeH), true));
                number("h", "H", left + half + 4, cy, inner - half - 4, annotation.shapeH, "", 1, 2, 100000,
                        v -> host.change(t -> resizeShape(t, t.shapeW, (int) Math.round(v)), true));
                cy += FIELD_H + 4;
                number("rot", "Rotation", left, cy, inner, annotation.rotation, "°", 1, -180, 180,
                        v -> host.change(t -> t.rotation = (float) v, true));
            } else {
                number("size", "Size", left, cy, half, annotation.size, "px", 1, 4, 2000, v -> host.change(t -> t.size = (int) Math.round(v), true));
                number("rot", "Rot", left + half + 4, cy, inner - half - 4, annotation.rotation, "°", 1, -180, 180,
                        v -> host.change(t -> t.rotation = (float) v, true));
            }
            cy += FIELD_H + 4;
        }
        cy += 4;

        boolean text = !annotation.isGraphic();
        // Stickers and highlights get no colour row.
        boolean hasColor = !annotation.isSticker() && annotation.style != TextAnnotation.Style.HIGHLIGHT;
        // A filled box shape has no stroke, so it gets no stroke row.
        boolean boxShape = Shapes.isBoxShape(annotation.style);
        // Only shapes get a stroke row. Highlights and filled box shapes are excluded.
        boolean hasStroke = annotation.isShape() && annotation.style != TextAnnotation.Style.HIGHLIGHT && !(boxShape && annotation.fill);

        // ---- Text ---------------------------------------------------------
        if (text) {
            cy = section("TEXT", left, cy);
            // The text itself; clicking the box starts typing into the annotation.
            cy = textBox(annotation, left, cy, inner) + 4;
            TextAnnotation.Style[] styles = {TextAnnotation.Style.PLAIN, TextAnnotation.Style.BOX, TextAnnotation.Style.BUBBLE};
            Icon[] icons = {Icon.TEXT, Icon.TEXT_BOX, Icon.BUBBLE};
            String[] tips = {"Plain text", "Text on a background", "Speech bubble"};
            field(left, cy, inner, FIELD_H, false);
            int sw = (inner - 4) / 3;
            for (int i = 0; i < 3; i++) {
                int sx = left + 2 + i * sw;
                if (iconButton(icons[i], sx, cy + 2, sw, FIELD_H - 4, tips[i], annotation.style == styles[i], false, 10)) {
                    host.setStyle(styles[i]);
                }
            }
            cy += FIELD_H + 4;
            // The font picker, as a row: the chosen font with a chevron; clicking opens the list.
            boolean fontHot = hover(left, cy, inner, FIELD_H);
            field(left, cy, inner, FIELD_H, fontHot);
            icon(Icon.FONT, left + 5, cy + 4, 10, Theme.TEXT_DIM);
            text(Theme.text(Ui.ellipsize(font, host.fontName(), inner - 34, Theme::text)), left + 20, cy + 5, Theme.TEXT);
            icon(Icon.NEXT, left + inner - 13, cy + 5, 8, Theme.TEXT_DIM);
            if (click(left, cy, inner, FIELD_H)) {
                host.openFont();
            }
            if (fontHot) {
                hoverPointer = true;
            }
            cy += FIELD_H + 4;
            cy = toggleRow(left, cy, inner, "Plain", "Outlined", annotation.outline, v -> t -> t.outline = v) + 8;
        }

        // ---- Appearance ---------------------------------------------------
        if (hasColor || hasStroke || text) {
            cy = section("APPEARANCE", left, cy);
            if (hasColor) {
                cy = swatch("Colour", annotation.color, false, left, cy, inner) + 4;
            }
            if (boxShape) {
                // The fill-vs-outline toggle for a drawn box shape.
                field(left, cy, inner, FIELD_H, false);
                int segW = (inner - 4) / 2;
                if (pill("Outline", left + 2, cy + 2, segW, FIELD_H - 4, !annotation.fill)) {
                    // Snapshot first so each toggle undoes as its own step.
                    host.beginChange();
                    host.change(t -> t.fill = false, true);
                }
                if (pill("Filled", left + 2 + segW, cy + 2, inner - 4 - segW, FIELD_H - 4, annotation.fill)) {
                    host.beginChange();
                    host.change(t -> t.fill = true, true);
                }
                cy += FIELD_H + 4;
            }
            if (text && annotation.style != TextAnnotation.Style.PLAIN) {
                cy = swatch(annotation.background == null ? "Background · auto" : "Background",
                        annotation.backgroundColor(), true, left, cy, inner) + 4;
            }
            if (hasStroke) {
                number("stroke", "Stroke", left, cy, inner, annotation.thickness, "px", 1, 1, 200,
                        v -> host.change(t -> t.thickness = (int) Math.round(v), true));
                cy += FIELD_H + 4;
                cy = toggleRow(left, cy, inner, "Solid", "Dashed", annotation.dashed, v -> t -> t.dashed = v) + 4;
            }
            if (annotation.style == TextAnnotation.Style.ARROW) {
                field(left, cy, inner, FIELD_H, false);
                Icon[] heads = {Icon.HEAD_FILLED, Icon.HEAD_OPEN, Icon.HEAD_DOUBLE, Icon.HEAD_DOT};
                TextAnnotation.ArrowHead[] values = TextAnnotation.ArrowHead.values();
                // heads is matched to ArrowHead.values() by index. The enum must keep this order,
                // and it must not have more than four constants.
                int hw = (inner - 4) / values.length;
                for (int i = 0; i < values.length; i++) {
                    TextAnnotation.ArrowHead head = values[i];
                    if (iconButton(heads[i], left + 2 + i * hw, cy + 2, hw, FIELD_H - 4, head.label, annotation.arrowHead == head, false, 12)) {
                        host.beginChange();
                        host.change(t -> t.arrowHead = head, true);
                        host.rememberStyle(annotation);
                    }
                }
                cy += FIELD_H + 4;
            }
            cy += 4;
        }

        // ---- Actions: duplicate · delete ----------------------------------
        int bw = (inner - 4) / 2;
        if (textButton(Icon.DUPLICATE, "Duplicate", left, cy, bw, "Ctrl+D", false)) {
            host.duplicate();
            return;
        }
        if (textButton(Icon.TRASH, "Delete", left + bw + 4, cy, inner - bw - 4, "Del", true)) {
            host.delete();
            return;
        }
        cy += FIELD_H + 10;
        // This is reached only when no action returned early. It feeds the next frame's height,
        // scroll clamp and scrollbar.
        contentH = cy - top;
    }

    private static String typeName(TextAnnotation annotation) {
        return switch (annotation.style) {
            case PLAIN, BOX -> "Text";
            case BUBBLE -> "Speech bubble";
            case STEP -> "Step " + annotation.text;
            case STICKER -> "Sticker";
            case LINE -> "Line";
            case ARROW -> "Arrow";
            case RECT, ELLIPSE, ROUND_RECT, TRIANGLE, DIAMOND, PENTAGON, HEXAGON, STAR, HEART, PLUS ->
                    Shapes.name(annotation.style);
            case HIGHLIGHT -> "Highlight";
            case PEN -> "Drawing";
        };
    }

    /** The glyph for the selected annotation's type, shown in the header. */
    private static Icon typeIcon(TextAnnotation annotation) {
        return switch (annotation.style) {
            case PLAIN -> Icon.TEXT;
            case BOX -> Icon.TEXT_BOX;
            case BUBBLE -> Icon.BUBBLE;
            case STEP -> Icon.STEP;
            case STICKER -> Icon.STICKER;
            case LINE -> Icon.LINE;
            case ARROW -> Icon.ARROW;
            case RECT, ELLIPSE, ROUND_RECT, TRIANGLE, DIAMOND, PENTAGON, HEXAGON, STAR, HEART, PLUS ->
                    Icon.forShape(annotation.style);
            case HIGHLIGHT -> Icon.HIGHLIGHT;
            case PEN -> Icon.PENCIL;
        };
    }

    /** Resize a shape to a new width/height — used by the W/H fields. */
    private static void resizeShape(TextAnnotation annotation, int w, int h) {
        // A freehand stroke scales its own points so it redraws at the new size; the other shapes
        // just take a new width/height.
        if (annotation.style == TextAnnotation.Style.PEN && annotation.shapeW > 0 && annotation.shapeH > 0) {
            // The guard avoids dividing by a zero size. For example, a width going from 100 to 150
            // scales every x by 1.5. The loop walks (x, y) pairs and skips any odd trailing value.
            float fx = (float) w / annotation.shapeW;
            float fy = (float) h / annotation.shapeH;
            for (int i = 0; i + 1 < annotation.points.length; i += 2) {
                annotation.points[i] *= fx;
                annotation.points[i + 1] *= fy;
            }
        }
        // Width and height never drop below 2, whatever was typed or scrubbed.
        annotation.shapeW = Math.max(2, w);
        annotation.shapeH = Math.max(2, h);
    }

    /**
     * Set a segment's length and/or angle from its current endpoints, holding the midpoint fixed —
     * {@link Double#NaN} leaves that measure as it is.
     */
    private static void setLine(TextAnnotation annotation, double length, double angleDeg) {
        float[] p = annotation.absolutePoints();
        if (p.length < 4) {
            return;
        }
        // The midpoint stays fixed. For example, endpoints (0,0) and (10,0) with length 20 become
        // (-5,0) and (15,0).
        double cx = (p[0] + p[2]) / 2.0;
        double cy = (p[1] + p[3]) / 2.0;
        double len = Double.isNaN(length) ? Math.hypot(p[2] - p[0], p[3] - p[1]) : length;
        double ang = Math.toRadians(Double.isNaN(angleDeg)
                ? Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0])) : angleDeg);
        double dx = Math.cos(ang) * len / 2.0;
        double dy = Math.sin(ang) * len / 2.0;
        annotation.setPoints(new float[]{(float) (cx - dx), (float) (cy - dy),
                (float) (cx + dx), (float) (cy + dy)});
    }

    // --- Click/render mode-keyed widget primitives ---------------------------

    private boolean hover(int bx, int by, int bw, int bh) {
        // Hover is only reported while rendering, and only inside the panel's drawn area. Rows
        // scrolled outside the clip therefore show no hover.
        return mode == Mode.RENDER && Ui.inside(mx, my, bx, by, bw, bh) && Ui.inside(mx, my, x, y, WIDTH, h);
    }

    private boolean click(int bx, int by, int bw, int bh) {
        // The panel bounds are not checked here, because mouseClicked already did so before the
        // pass.
        if (mode == Mode.CLICK && !consumed && Ui.inside(mx, my, bx, by, bw, bh)) {
            consumed = true;
            return true;
        }
        return false;
    }

    private void text(Component c, int tx, int ty, int color) {
        if (g != null) {
            Ui.text(g, font, c, tx, ty, color);
        }
    }

    private void icon(Icon icon, int ix, int iy, int size, int color) {
        if (g != null) {
            Ui.icon(g, icon, ix, iy, size, color);
        }
    }

    /** A field well with a hairline border, in the hover colour when {@code hot}. */
    private void field(int fx, int fy, int fw, int fh, boolean hot) {
        if (g != null) {
            Ui.rect(g, fx, fy, fw, fh, 4, hot ? Theme.COMPONENT_HOVER : Theme.COMPONENT);
            Ui.border(g, fx, fy, fw, fh, 4, Theme.BORDER);
        }
    }

    private int section(String title, int sx, int sy) {
        text(Theme.bold(title), sx, sy, Theme.TEXT_DIM);
        return sy + LABEL_H;
    }

    /** Icon-only button; returns the click. Active fills accent, hover tints, disabled dims. */
    private boolean iconButton(Icon icon, int bx, int by, int bw, int bh, String tip, boolean active, boolean disabled, int size) {
        boolean hot = !disabled && hover(bx, by, bw, bh);
        if (g != null) {
            if (active) {
                Ui.rect(g, bx, by, bw, bh, 3, Theme.ACCENT);
            } else if (hot) {
                Ui.rect(g, bx, by, bw, bh, 3, Theme.HOVER_TINT);
            }
            int color = active ? Theme.TEXT_ON_ACCENT : disabled ? Theme.withAlpha(Theme.TEXT_DIM, 0x55) : hot ? Theme.TEXT : Theme.TEXT_DIM;
            Ui.icon(g, icon, bx + (bw - size) / 2, by + (bh - size) / 2, size, color);
        }
        if (hot) {
            hoverPointer = true;
            hoverTip = tip;
        }
        // A disabled button still consumes the click, so nothing laid out later takes it, but it
        // reports no action.
        return click(bx, by, bw, bh) && !disabled;
    }

    /** Glyph + label. */
    private boolean textButton(Icon icon, String label, int bx, int by, int bw, String tip, boolean danger) {
        boolean hot = hover(bx, by, bw, 20);
        if (g != null) {
            int bg = hot ? (danger ? Theme.withAlpha(Theme.DANGER, 0x40) : Theme.COMPONENT_HOVER) : Theme.COMPONENT;
            Ui.rect(g, bx, by, bw, 20, 4, bg);
            Ui.border(g, bx, by, bw, 20, 4, Theme.BORDER);
            int fg = danger && hot ? Theme.DANGER_HOVER : Theme.TEXT;
            Component c = Theme.bold(label);
            int cw = 14 + font.width(c);
            int cx = bx + (bw - cw) / 2;
            Ui.icon(g, icon, cx, by + 5, 10, fg);
            Ui.text(g, font, c, cx + 14, by + 6, fg);
        }
        if (hot) {
            hoverPointer = true;
            hoverTip = tip;
        }
        return click(bx, by, bw, 20);
    }

    /** Two-state pill toggle over a field; a click assigns via {@code setter}. */
    private int toggleRow(int tx, int ty, int tw, String off, String on, boolean value, Function<Boolean, Consumer<TextAnnotation>> setter) {
        field(tx, ty, tw, FIELD_H, false);
        int segW = (tw - 4) / 2;
        Boolean choice = null;
        if (pill(off, tx + 2, ty + 2, segW, FIELD_H - 4, !value)) {
            choice = false;
        }
        if (pill(on, tx + 2 + segW, ty + 2, tw - 4 - segW, FIELD_H - 4, value)) {
            choice = true;
        }
        if (choice != null) {
            host.beginChange();
            host.change(setter.apply(choice), true);
            TextAnnotation annotation = host.selected();
            if (annotation != null) {
                host.rememberStyle(annotation);
            }
        }
        return ty + FIELD_H;
    }

    private boolean pill(String label, int px, int py, int pw, int ph, boolean active) {
        // An active pill never shows hover.
        boolean hot = !active && hover(px, py, pw, ph);
        if (g != null) {
            if (active || hot) {
                Ui.rect(g, px, py, pw, ph, 3, active ? Theme.ACCENT : Theme.HOVER_TINT);
            }
            Ui.centeredText(g, font, Theme.bold(label), px + pw / 2, py + (ph - 8) / 2, active ? Theme.TEXT_ON_ACCENT : Theme.TEXT);
        }
        if (hot) {
            hoverPointer = true;
        }
        // Clicking the already active pill is consumed but reports nothing, so no snapshot or
        // change is made.
        return click(px, py, pw, ph) && !active;
    }

    /**
     * A numeric field — {@code label value unit} — draggable to scrub and click to type. Hover shows
     * a resize cursor (a text cursor while typing); an open field shows its buffer, highlighted while
     * the first keystroke would replace it, otherwise with a blinking caret.
     */
    private void number(String key, String label, int fx, int fy, int fw, double value,
                        String unit, double step, double min, double max, DoubleConsumer set) {
        boolean typing = key.equals(typingKey);
        boolean hot = hover(fx, fy, fw, FIELD_H);
        if (g != null) {
            Ui.rect(g, fx, fy, fw, FIELD_H, 4, (!hot && !typing) ? Theme.COMPONENT : Theme.COMPONENT_HOVER);
            Ui.border(g, fx, fy, fw, FIELD_H, 4, typing ? Theme.ACCENT : key.equals(pressKey) && scrubbed ? Theme.ACCENT_HOVER : Theme.BORDER);
            Component l = Theme.text(label);
            Ui.text(g, font, l, fx + 6, fy + 5, Theme.TEXT_DIM);
            int vx = fx + 6 + font.width(l) + 5;
            if (typing) {
                Component b = Theme.bold(buffer);
                if (bufferSelectAll && !buffer.isEmpty()) {
                    Ui.rect(g, vx - 1, fy + 3, font.width(b) + 2, FIELD_H - 6, 2, Theme.withAlpha(Theme.ACCENT, 0x66));
                }
                Ui.text(g, font, b, vx, fy + 5, Theme.TEXT);
                // The caret blinks every 530 ms. It is hidden while the first keystroke would
                // replace the buffer.
                if (!bufferSelectAll && System.currentTimeMillis() / 530 % 2 == 0) {       // blinking caret
                    int cx = vx + font.width(b);
                    g.fill(cx, fy + 4, cx + 1, fy + FIELD_H - 4, Theme.ACCENT_HOVER);
                }
            } else {
                Ui.text(g, font, Theme.bold(format(value) + unit), vx, fy + 5, Theme.TEXT);
            }
        }
        if (hot) {
            if (g != null) {
                g.requestCursor(typing ? CursorTypes.IBEAM : CursorTypes.RESIZE_EW);
            }
            if (!typing) {
                hoverTip = "Drag to adjust · click to type";
            }
        }
        // A click on the open field only marks it, so mouseClicked does not commit it. Any other
        // field starts a press, and the drag or the release decides whether it scrubs or opens for
        // typing.
        if (click(fx, fy, fw, FIELD_H)) {
            if (typing) {
                clickedTypingField = true;
                return;
            }
            pressKey = key;
            pressX = this.mx;
            pressValue = value;
            pressStep = step;
            pressMin = min;
            pressMax = max;
            pressApply = set;
            scrubbed = false;
        }
    }

    /** A colour row that opens the picker on click. */
    private int swatch(String label, int color, boolean background, int sx, int sy, int sw) {
        boolean open = host.colorOpen(background);
        boolean hot = hover(sx, sy, sw, FIELD_H);
        if (g != null) {
            Ui.rect(g, sx, sy, sw, FIELD_H, 4, (!hot && !open) ? Theme.COMPONENT : Theme.COMPONENT_HOVER);
            Ui.border(g, sx, sy, sw, FIELD_H, 4, open ? Theme.ACCENT : Theme.BORDER);
            // A circular well with a chequer behind it, so a translucent colour reads as such.
            int cx = sx + 10;
            int cy = sy + 9;
            Ui.circle(g, cx, cy, 6, Theme.CHECKER_B);
            // A chequer is drawn under a colour with alpha below 255 so its translucency shows.
            if ((color >>> 24) < 255) {
                Ui.circle(g, cx, cy, 5, Theme.CHECKER_A);
            }
            Ui.circle(g, cx, cy, 5, color);
            Ui.border(g, cx - 6, cy - 6, 12, 12, 6, Theme.BORDER_STRONG);
            Ui.text(g, font, Theme.text(label), sx + 21, sy + 5, Theme.TEXT_DIM);
            // The hex shows RGB only; alpha is masked off.
            Component hex = Theme.bold(String.format("#%06X", color & 0xFFFFFF));
            Ui.text(g, font, hex, sx + sw - 6 - font.width(hex), sy + 5, Theme.TEXT);
        }
        if (hot) {
            hoverPointer = true;
        }
        if (click(sx, sy, sw, FIELD_H)) {
            // The picker is anchored 6 px left of the panel, level with this row.
            host.openColor(x - 6, sy, background);
        }
        return sy + FIELD_H;
    }

    /**
     * The selected annotation's text — a multi-line well that grows to the text (capped at four
     * lines), so short strings stay compact and long ones get room. Click it to type.
     */
    private int textBox(TextAnnotation annotation, int bx, int by, int bw) {
        final int line = 10;
        final int textPad = 5;
        final int padX = 6;
        String[] lines = annotation.text.split("\n", -1);
        // split with -1 keeps trailing empty strings, so a trailing newline counts as a line. The
        // well shows 1 to 4 lines.
        int shown = Math.max(1, Math.min(4, lines.length));        // grow to the text, cap at four
        // For example, three lines give a height of 8 + 3 × 10 = 38.
        int bh = 8 + shown * line;
        boolean editing = host.editingText();
        boolean hot = hover(bx, by, bw, bh);
        if (g != null) {
            Ui.rect(g, bx, by, bw, bh, 4, (!hot && !editing) ? Theme.COMPONENT : Theme.COMPONENT_HOVER);
            Ui.border(g, bx, by, bw, bh, 4, editing ? Theme.ACCENT : Theme.BORDER);
            if (annotation.text.isEmpty()) {
                Ui.text(g, font, Theme.text(editing ? "" : "Click to type…"), bx + padX, by + textPad, Theme.TEXT_DIM);
            }
            if (editing && host.textSelectedAll() && !annotation.text.isEmpty()) {
                Ui.rect(g, bx + 3, by + 3, bw - 6, bh - 6, 3, Theme.withAlpha(Theme.ACCENT, 0x40));
            }
            int caret = Math.max(0, Math.min(host.caret(), annotation.text.length()));
            // The caret is clamped into the text first. Its line is the number of newlines before
            // it; "ab\ncd" with the caret at 3 is line 1.
            int caretLine = annotation.text.substring(0, caret).split("\n", -1).length - 1;
            // Scroll to keep the caret's line visible once the text outgrows the four-line cap.
            int first = Math.max(0, Math.min(caretLine - shown + 1, lines.length - shown));
            if (!editing) {
                first = 0;
            }
            for (int i = 0; i < shown && first + i < lines.length; i++) {
                String shownLine = Ui.ellipsize(font, lines[first + i], bw - padX * 2, Theme::text);
                Ui.text(g, font, Theme.text(shownLine), bx + padX, by + textPad + i * line, Theme.TEXT);
            }
            if (editing && !host.textSelectedAll() && System.currentTimeMillis() / 530 % 2 == 0) {
                int lineStart = annotation.text.lastIndexOf('\n', Math.max(0, caret - 1)) + 1;
                // At caret 0, lastIndexOf can match a leading newline at index 0 and give 1. That
                // would put lineStart past the caret and make substring throw.
                if (caret == 0) {
                    lineStart = 0;
                }
                String before = annotation.text.substring(lineStart, caret);
                // The caret x is held inside the well, because long lines are ellipsized.
                int cx = Math.min(bx + bw - 4, bx + padX + font.width(Theme.text(before)));
                int cy = by + textPad - 1 + (caretLine - first) * line;
                g.fill(cx, cy, cx + 1, cy + line, Theme.ACCENT_HOVER);
            }
            if (hot) {
                g.requestCursor(CursorTypes.IBEAM);
            }
        }
        if (hot && !editing) {
            hoverTip = "Type here or on the canvas  (Enter to finish, Shift+Enter for a new line)";
        }
        if (click(bx, by, bw, bh)) {
            host.editText();
        }
        return by + bh;
    }
}
