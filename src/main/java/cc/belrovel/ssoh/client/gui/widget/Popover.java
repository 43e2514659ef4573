package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Floating, titled, draggable popover drawn above the editor panes. It owns the card chrome — drop shadow, surface,
 * close button — plus the drag-to-move interaction. Subclasses supply content: {@link #height()},
 * {@link #renderContent}, {@link #contentClicked} and {@link #contentDragged}.
 *
 * <p>The optional header strip ({@link #renderHeaderExtras}, {@link #headerRight}) lets a popover dock controls
 * into the title bar.</p>
 */
public abstract class Popover {
    /**
     * Fixed card width. Subclasses lay out against innerW(), which is 164 - 2 * 9 = 146.
     */
    public static final int WIDTH = 164;
    protected static final int PAD = 9;
    protected static final int HEADER = 12;

    protected final Font font;
    private final String title;
    private final Runnable onClose;
    private final Anim appear = new Anim(0f);
    protected int x, y;
    private boolean moving;
    private double moveOffsetX, moveOffsetY;

    protected Popover(Font font, String title, Runnable onClose) {
        this.font = font;
        this.title = title;
        this.onClose = onClose;
    }

    /** Places the popover's top-left corner. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Height of the popover at its current state; may vary with content. */
    public abstract int height();

    public int width() {
        return WIDTH;
    }

    /** Whether the popover consumes the scroll wheel. */
    public boolean mouseScrolled(double mx, double my, double amount) {
        return false;
    }

    public boolean contains(double mx, double my) {
        return Ui.inside(mx, my, x, y, width(), height());
    }

    public void close() {
        onClose.run();
    }

    protected int innerX() {
        return x + PAD;
    }

    protected int innerW() {
        return width() - PAD * 2;
    }

    /** Top edge of the content area, just below the header strip. */
    protected int contentY() {
        // Content starts below the padding, the header strip and a 6px gap. With y = 100,
        // contentY() is 100 + 9 + 12 + 6 = 127.
        return y + PAD + HEADER + 6;
    }

    private int closeX() {
        // The close icon is a HEADER-sized square flush against the right padding, so it sits 164
        // - 9 - 12 = 143 to the right of x.
        return x + width() - PAD - HEADER;
    }

    private boolean overClose(double mx, double my) {
        // The hit box extends the icon by 2px on every side. render tints the same rectangle on
        // hover, so the tint always matches what a click would hit.
        return Ui.inside(mx, my, closeX() - 2, y + PAD - 2, HEADER + 4, HEADER + 4);
    }

    /** Right edge of the title-bar space left of the close button, for docking header controls. */
    protected int headerRight() {
        // The 6px gap keeps docked controls out of the close button's hit box, which reaches 2px
        // left of closeX().
        return closeX() - 6;
    }

    /** A click in the title-bar strip outside the close button: return true to consume it. Default: never — the
     *  strip moves the popover. */
    protected boolean headerClicked(double mx, double my) {
        return false;
    }

    /** Draws menu-level controls into the title-bar strip. */
    protected void renderHeaderExtras(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
    }

    /** Top of the title-bar strip, for drawing strip controls. */
    protected int headerY() {
        return y + PAD;
    }

    /** Handles a click: the close button closes, the title-bar strip starts a move unless {@link #headerClicked}
     *  consumes it, and the rest goes to {@link #contentClicked}. Returns false outside the popover. */
    public final boolean mouseClicked(double mx, double my) {
        // Only clicks outside return false, so the caller can route them elsewhere. Every click
        // inside is consumed.
        if (!contains(mx, my)) return false;
        // This is checked before the strip test because the close button lies inside the title-bar
        // strip.
        if (overClose(mx, my)) {
            close();
            return true;
        }
        // The strip ends 2px above contentY(). The last 2px of the gap below the header therefore
        // go to contentClicked, not to a move.
        if (my < contentY() - 2 && headerClicked(mx, my)) return true;
        if (my < contentY() - 2) {
            moving = true;
            // The grab offset keeps the same point of the card under the cursor while dragging,
            // instead of snapping the corner to it.
            moveOffsetX = mx - x;
            moveOffsetY = my - y;
            return true;
        }
        contentClicked(mx, my);
        return true;
    }

    public final boolean mouseDragged(double mx, double my) {
        if (moving) {
            // The position is not clamped here; render pulls it back on-screen on the next frame.
            x = (int) Math.round(mx - moveOffsetX);
            y = (int) Math.round(my - moveOffsetY);
            return true;
        }
        return contentDragged(mx, my);
    }

    /** @return true if a drag was in progress (the press started a move or the content's own drag). */
    public final boolean mouseReleased() {
        // This is read before clearing moving, because afterwards isDragging() would only report
        // the content's state.
        boolean was = isDragging();
        moving = false;
        // This runs on every release, including after a move, so subclasses get contentReleased
        // without a content drag too.
        contentReleased();
        return was;
    }

    /** Whether a drag is in progress, either moving the popover or inside its content. */
    public boolean isDragging() {
        return moving || contentDragging();
    }

    /** Keys reaching the popover while it is open; return true to consume. Escape closes. */
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            close();
            return true;
        }
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    /** True when the popover has a live text field and should receive typed characters. */
    public boolean wantsTextInput() {
        return false;
    }

    /** A click on the content area (below the header strip). */
    protected abstract void contentClicked(double mx, double my);

    /** A drag while the popover itself isn't being moved. Return true if handled. */
    protected abstract boolean contentDragged(double mx, double my);

    /** Mouse release: end a content-level drag. */
    protected abstract void contentReleased();

    /** Whether the content area started a drag that is still in progress. */
    protected abstract boolean contentDragging();

    /** Draws the card (clamped fully on-screen) and its content, sliding in as it appears. */
    public final void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The card is clamped each frame with a 4px margin. Math.max is applied last, so on a
        // screen narrower than width() + 8 the card pins to the left/top edge. With guiWidth 400,
        // x stays within 4..232.
        x = Math.max(4, Math.min(x, g.guiWidth() - width() - 4));
        y = Math.max(4, Math.min(y, g.guiHeight() - height() - 4));

        // a eases from 0 toward 1. Every colour below is faded by it, and the card slides by it.
        float a = appear.to(1f, 22f);
        int h = height();

        g.pose().pushMatrix();
        // The card is drawn up to 6px lower while appearing. Only drawing is shifted; hit tests
        // use the untranslated x, y.
        g.pose().translate(0, (1f - a) * 6f);
        Ui.shadow(g, x, y + 3, width(), h, 10, 14, Theme.fade(0x90000000, a));
        Ui.rect(g, x, y, width(), h, 10, Theme.fade(Theme.POPUP, a));
        Ui.border(g, x, y, width(), h, 10, Theme.fade(Theme.BORDER, a));

        Ui.text(g, font, Theme.bold(title), innerX(), y + PAD + 2, Theme.fade(Theme.TEXT, a));
        boolean closeHover = overClose(mouseX, mouseY);
        if (closeHover) {
            Ui.rect(g, closeX() - 2, y + PAD - 2, HEADER + 4, HEADER + 4, 4, Theme.fade(Theme.HOVER_TINT, a));
            Ui.pointer(g);
        }
        Ui.icon(g, Icon.CLOSE, closeX(), y + PAD, HEADER, Theme.fade(closeHover ? Theme.TEXT : Theme.TEXT_DIM, a));
        renderHeaderExtras(g, mouseX, mouseY, a);

        renderContent(g, mouseX, mouseY, a);

        if (moving) g.requestCursor(CursorTypes.RESIZE_ALL);
        g.pose().popMatrix();
    }

    /** Draws the content below the header strip. */
    protected abstract void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float a);

    /** Row label with optional right-aligned value, for content rows. */
    protected void labelRow(GuiGraphicsExtractor g, String label, String value, int y, float a) {
        Ui.text(g, font, Theme.text(label), innerX(), y + 1, Theme.fade(Theme.TEXT_DIM, a));
        if (value != null) {
            int w = font.width(Theme.text(value));
            Ui.text(g, font, Theme.text(value), innerX() + innerW() - w, y + 1, Theme.fade(Theme.TEXT, a));
        }
    }

    protected static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    protected static final int SEG_H = 22;

    /** One segment of a {@link #segmented} row: an icon + bold label. */
    protected record Segment(Icon icon, String label) {
    }

    /** The segment under the cursor in a {@link #segmented} row starting at ({@code x}, {@code y}) and
     *  {@code w} wide with {@code count} segments — or -1. */
    protected int segmentAt(double mx, double my, int x, int y, int w, int count) {
        if (!Ui.inside(mx, my, x, y, w, SEG_H)) return -1;
        // The cursor offset maps proportionally onto count equal slots. The clamp stops mx == x +
        // w from yielding count. With w = 146 and count = 2, an offset of 73 gives 73 * 2 / 146 =
        // 1.
        return Math.max(0, Math.min(count - 1, (int) ((mx - x) * count / w)));
    }

    /** Selectable segmented row: rounded track, one selected pill, per-segment icon + label, hover highlights and a
     *  pointer cursor on the hit segment. */
    protected void segmented(GuiGraphicsExtractor g, int x, int y, int w, Segment[] segments, int selected,
                             int mouseX, int mouseY, float a) {
        Ui.rect(g, x, y, w, SEG_H, 4, Theme.fade(Theme.COMPONENT, a));
        Ui.border(g, x, y, w, SEG_H, 4, Theme.fade(Theme.BORDER, a));
        int hover = segmentAt(mouseX, mouseY, x, y, w, segments.length);
        for (int i = 0; i < segments.length; i++) {
            // Boundaries are computed as i * w / n, so segments tile exactly w without accumulated
            // rounding. Each segment is inset 2px per side, hence the - 4. With w = 146 and n = 2:
            // segment 0 is at x + 2 with width 69, segment 1 at x + 75 with width 69.
            int sx = x + i * w / segments.length + 2;
            int sw = (i + 1) * w / segments.length - i * w / segments.length - 4;
            if (i == selected) {
                Ui.rect(g, sx, y + 2, sw, SEG_H - 4, 3, Theme.fade(Theme.ACCENT, a));
            } else if (i == hover) {
                Ui.rect(g, sx, y + 2, sw, SEG_H - 4, 3, Theme.fade(Theme.HOVER_TINT, a));
            }
            Component label = Theme.bold(segments[i].label());
            // The group is a 9px icon, a 4px gap and the label. cx centres that group, and the
            // label is drawn at cx + 13 to match.
            int contentW = 9 + 4 + font.width(label);
            int cx = sx + (sw - contentW) / 2;
            // The selected segment keeps white text on the accent pill even while hovered.
            int fg = i == selected ? Theme.TEXT_ON_ACCENT : (i == hover ? Theme.TEXT : Theme.TEXT_DIM);
            Ui.icon(g, segments[i].icon(), cx, y + 6, 9, Theme.fade(fg, a));
            Ui.text(g, font, label, cx + 13, y + 7, Theme.fade(fg, a));
        }
        if (hover >= 0) Ui.pointer(g);
    }
}
