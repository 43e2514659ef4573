/*
 * Edits one colour held as hue, saturation, brightness and alpha floats, each in 0..1, inside a
 * popover. Clicks pick a control and store it in drag, and contentDragged maps the mouse position
 * onto that channel until release. Every channel change goes through changed(), which rewrites the
 * hex text and reports the packed ARGB value to onChange. Typed or pasted hex goes the other way:
 * it is parsed into the floats without rewriting the text. The vertical layout is a chain of
 * offsets from the saturation square, so fitHeight only has to resize that square.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Ui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.awt.Color;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.jspecify.annotations.Nullable;

/**
 * A colour editor in a {@link Popover}: a saturation/value square, a hue bar,
 * an opacity bar, a hex field and a row of presets. Every drag reports the new
 * colour right away.
 *
 * <p>Colour text stays in {@code RRGGBB} form and becomes {@code AARRGGBB}
 * when opacity drops below 100%.
 */
public final class ColorPicker extends Popover {

    /**
     * Full height of the saturation square; fitHeight may lower sbH below this.
     */
    private static final int SB_H       = 92;
    /** Lowest the saturation square is allowed to shrink to when it has to fit a short screen. */
    private static final int SB_MIN_H   = 40;
    private static final int BAR_H      = 8;
    private static final int ROW_H      = 18;
    private static final int SWATCH     = 11;

    /**
     * Which control owns the current mouse drag, set on press and cleared on release.
     */
    private enum Drag { NONE, SB, HUE, ALPHA }

    /**
     * Receives the packed ARGB colour after every slider move, preset click or successfully parsed
     * hex edit.
     */
    private final IntConsumer onChange;

    /**
     * Hue in [0, 1), matching what Color.RGBtoHSB returns.
     */
    private float hue;
    private float sat;
    private float bri;
    private float alpha;

    /**
     * Current square height, between SB_MIN_H and SB_H, set by fitHeight.
     */
    private int sbH = SB_H;

    /**
     * Text shown in the hex field, without the "#". While the field is focused it may be partial
     * or unparsable, and the colour then stays at the last valid value.
     */
    private String hex;
    private boolean hexFocused;
    private Drag drag = Drag.NONE;

    // Optional "Auto" toggle, shown in the header.
    private @Nullable Runnable onAuto;
    /**
     * Defaults to false so the pill renders unlit until withAuto supplies a real check.
     */
    private BooleanSupplier isAuto = () -> false;

    public ColorPicker(final Font font, final int argb, final IntConsumer onChange, final Runnable onClose) {
        this(font, "Color Picker", argb, onChange, onClose);
    }

    public ColorPicker(final Font font, final String title, final int argb, final IntConsumer onChange, final Runnable onClose) {
        super(font, title, onClose);
        this.onChange = onChange;
        // Fills the HSB fields and the hex text from the initial colour without calling onChange.
        applyArgb(argb, true);
    }

    /** Adds an "Auto" toggle to the header. */
    public ColorPicker withAuto(final Runnable onAuto, final BooleanSupplier isAuto) {
        this.onAuto = onAuto;
        this.isAuto = isAuto;
        return this;
    }

    /**
     * Pill width is the bold label plus 6 px padding on each side.
     */
    private int autoW() { return font.width(Theme.bold("Auto")) + 12; }

    private int autoX() { return headerRight() - autoW(); }

    @Override
    protected boolean headerClicked(final double mx, final double my) {
        // Uses the same box as renderHeaderExtras; changing one without the other makes the drawn
        // pill and its click area disagree.
        if (onAuto != null && Ui.inside(mx, my, autoX(), headerY() - 1, autoW(), 14)) {
            onAuto.run();
            return true;
        }
        return false;
    }

    @Override
    protected void renderHeaderExtras(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float f) {
        // Without withAuto there is no pill to draw, and headerClicked returns false so header
        // clicks fall through.
        if (onAuto == null) return;

        final boolean auto = isAuto.getAsBoolean();
        final boolean hover = Ui.inside(mouseX, mouseY, autoX(), headerY() - 1, autoW(), 14);
        final int bg = auto ? Theme.ACCENT : hover ? Theme.COMPONENT_HOVER : Theme.COMPONENT;
        Ui.rect(g, autoX(), headerY() - 1, autoW(), 14, 7, Theme.fade(bg, f));
        if (!auto) Ui.border(g, autoX(), headerY() - 1, autoW(), 14, 7, Theme.fade(Theme.BORDER, f));
        Ui.text(g, font, Theme.bold("Auto"), autoX() + 6, headerY() + 2, Theme.fade(auto ? Theme.TEXT_ON_ACCENT : Theme.TEXT_DIM, f));

        if (hover) {
            Ui.pointer(g);
            Ui.tooltip("Automatic contrast");
        }
    }

    /**
     * Shrinks the saturation square so the whole picker fits in {@code maxHeight}
     * pixels, down to {@link #SB_MIN_H}; everything else keeps its size.
     */
    public void fitHeight(final int maxHeight) {
        // Resets to full size first because height() depends on sbH, so the overflow is measured
        // against the unshrunk layout.
        sbH = SB_H;
        // Height is a fixed amount plus sbH, so removing overflow pixels from sbH removes exactly
        // that much height; for example, a 30 px overflow gives sbH 62, and a 70 px overflow would
        // give 22, which is clamped to 40.
        final int overflow = height() - maxHeight;
        if (overflow > 0) sbH = Math.max(SB_MIN_H, SB_H - overflow);
    }

    @Override
    public int height() {
        // Bottom of the swatch row plus padding, measured from the popover top, so it follows
        // every offset in the layout chain.
        return swatchY() + SWATCH + PAD - this.y;
    }

    public int argb() {
        // Masks away the 0xFF alpha byte that HSBtoRGB always sets, so the alpha from the float
        // can be put in.
        final int rgb = Color.HSBtoRGB(hue, sat, bri) & 0x00FFFFFF;
        // Alpha 0.5 rounds to 128, giving an 0x80 top byte.
        return Math.round(alpha * 255) << 24 | rgb;
    }

    /* ---- layout ---- */

    private int sbY() {
        return contentY();
    }

    private int hueY() {
        // Every y below is built on the previous one, so a change to sbH moves the hue bar, the
        // opacity bar, the hex row and the swatches together.
        return sbY() + sbH + 9;
    }

    private int opacityLabelY() {
        return hueY() + BAR_H + 8;
    }

    private int alphaY() {
        return opacityLabelY() + 13;
    }

    private int rowY() {
        return alphaY() + BAR_H + 10;
    }

    private int swatchY() {
        return rowY() + ROW_H + 9;
    }

    private int hexX() {
        return innerX() + ROW_H + 6;
    }

    /* ---- state ---- */

    private void applyArgb(final int argb, final boolean refreshHex) {
        // Only the RGB bytes feed the HSB conversion; alpha is read separately below.
        final float[] hsb = Color.RGBtoHSB(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, null);
        // Hue is meaningless for greys and black, so it is kept; dragging to the bottom-left of
        // the square or typing 000000 therefore does not reset the hue bar to red.
        if (hsb[1] > 0 && hsb[2] > 0) hue = hsb[0];
        // Saturation is likewise kept at zero brightness, so the knob stays in its column when
        // dragged to the black bottom edge.
        if (hsb[2] > 0) sat = hsb[1];
        bri = hsb[2];
        alpha = (argb >>> 24 & 0xFF) / 255.0F;
        if (refreshHex) hex = toHex(argb());
    }

    private void changed() {
        // The hex text is refreshed before listeners run, so it always matches the reported
        // colour.
        hex = toHex(argb());
        onChange.accept(argb());
    }

    /**
     * Opaque colours print as six digits and any other alpha as eight, so 0xFF336699 gives
     * "336699" and 0x80336699 gives "80336699".
     */
    private static String toHex(final int argb) {
        final int a = argb >>> 24 & 0xFF;
        return a == 0xFF
                ? String.format(Locale.ROOT, "%06X", argb & 0x00FFFFFF)
                : String.format(Locale.ROOT, "%08X", argb);
    }

    /** Parses a {@code RRGGBB} or {@code AARRGGBB} hex string, or {@code null} if it is not one. */
    private static @Nullable Integer parseHex(final String value) {
        try {
            // Six digits get full opacity added.
            if (value.length() == 6) return 0xFF000000 | Integer.parseUnsignedInt(value, 16);
            // Parsed as a long because eight digits with a top byte of 0x80 or more exceed int
            // range; the cast then keeps the 32 bits, so "80FF0000" becomes 0x80FF0000.
            if (value.length() == 8) return (int) Long.parseLong(value, 16);
            return null;
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /* ---- interaction ---- */

    @Override
    protected void contentClicked(final double mx, final double my) {
        // Any click in the content unfocuses the hex field unless the click lands on the field
        // itself.
        hexFocused = false;
        if (Ui.inside(mx, my, innerX(), sbY(), innerW(), sbH)) {
            drag = Drag.SB;
        } else if (Ui.inside(mx, my, innerX() - 3, hueY() - 3, innerW() + 6, BAR_H + 6)) {
            drag = Drag.HUE;
        } else if (Ui.inside(mx, my, innerX() - 3, alphaY() - 3, innerW() + 6, BAR_H + 6)) {
            drag = Drag.ALPHA;
        } else if (Ui.inside(mx, my, hexX(), rowY(), innerX() + innerW() - hexX(), ROW_H)) {
            hexFocused = true;
            return;
        } else {
            final int swatch = swatchAt(mx, my);
            if (swatch >= 0) {
                applyArgb(Theme.PALETTE[swatch], true);
                changed();
            }
            return;
        }
        // Applies the press position at once, so a single click without movement already sets the
        // value.
        contentDragged(mx, my);
    }

    @Override
    protected boolean contentDragged(final double mx, final double my) {
        // Returns false when nothing is being dragged, leaving the event to the caller.
        switch (drag) {
            case SB -> {
                // The x offset over the square width, clamped; a click a quarter of the way across
                // gives saturation 0.25.
                sat = clamp01((float) (mx - innerX()) / innerW());
                // Inverted because the top of the square is full brightness and the bottom is
                // black.
                bri = 1 - clamp01((float) (my - sbY()) / sbH);
            }
            // Capped just below 1 to stay in the [0, 1) range that RGBtoHSB produces for hue.
            case HUE -> hue = Math.min(0.9999F, clamp01((float) (mx - innerX()) / innerW()));
            case ALPHA -> alpha = clamp01((float) (mx - innerX()) / innerW());
            default -> { return false; }
        }
        changed();
        return true;
    }

    @Override
    protected void contentReleased() {
        drag = Drag.NONE;
    }

    @Override
    protected boolean contentDragging() {
        return drag != Drag.NONE;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // While the field is focused every key is consumed, so keys such as Escape do not reach
        // the popover's own handling.
        if (hexFocused) {
            if (event.key() == 42) { // backspace
                if (!hex.isEmpty()) hex = hex.substring(0, hex.length() - 1);
            } else if (event.isConfirmation() || event.isEscape()) {
                // Leaving the field discards any unfinished text and shows the current colour
                // again.
                hexFocused = false;
                hex = toHex(argb());
            } else if (event.isPaste()) {
                // Normalise the clipboard so a pasted value with a leading "#" applies as well.
                final String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
                // Keeps only hex digits and then takes at most the first eight; "#ff8800" becomes
                // "FF8800".
                final String cleaned = clip.replace("#", "").replaceAll("[^0-9a-fA-F]", "").toUpperCase(Locale.ROOT);
                hex = cleaned.substring(0, Math.min(8, cleaned.length()));
                tryApplyHex();
            } else if (event.isSelectAll()) {
                hex = "";
            }
            // Consumes all keys, including the ones with no branch above.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean wantsTextInput() {
        return hexFocused;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (!hexFocused) return false;
        final char c = Character.toUpperCase((char) event.codepoint());
        // Only hex digits are accepted, and at most eight; the colour updates each time the text
        // reaches a valid six- or eight-digit form.
        if (Character.digit(c, 16) >= 0 && hex.length() < 8) {
            hex = hex + c;
            tryApplyHex();
        }
        return true;
    }

    private void tryApplyHex() {
        final Integer parsed = parseHex(hex);
        if (parsed != null) {
            // Passes false so the user's text is not replaced; otherwise typing "FF112233" would
            // collapse to "112233" mid-edit.
            applyArgb(parsed, false);
            // Reports directly rather than through changed(), because changed() would overwrite
            // the typed text.
            onChange.accept(argb());
        }
    }

    private int swatchAt(final double mx, final double my) {
        // Returns the first palette index whose square contains the point, or -1.
        for (int i = 0; i < Theme.PALETTE.length; i++) {
            if (Ui.inside(mx, my, swatchX(i), swatchY(), SWATCH, SWATCH)) return i;
        }
        return -1;
    }

    private int swatchX(final int i) {
        final int n = Theme.PALETTE.length;
        // Spreads the swatches so the first is flush left and the last is flush right; with innerW
        // 200 and 12 swatches, step = 189 / 11 ≈ 17.2 px.
        final float step = (float) (innerW() - SWATCH) / (n - 1);
        return innerX() + Math.round(i * step);
    }

    /* ---- render ---- */

    @Override
    protected void renderContent(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float f) {
        final int ix = innerX();
        final int iw = innerW();
        final int argb = argb();
        // The current colour at full opacity, used where a solid tint is needed and to match
        // presets regardless of alpha.
        final int opaque = argb | 0xFF000000;

        /* saturation / value square */
        final int sbY = sbY();
        // The pure hue at full saturation and brightness is the base fill of the square and the
        // hue knob's colour.
        final int hueRgb = Color.HSBtoRGB(hue, 1, 1) | 0xFF000000;
        Ui.rect(g, ix, sbY, iw, sbH, 4, Theme.fade(hueRgb, f));
        // A white overlay running from opaque at the left to transparent at the right creates the
        // saturation axis; Math.max(1, w - 1) lets the last column reach exactly 0 and avoids
        // dividing by zero when the width is 1.
        Ui.baked(g, "sat", ix, sbY, iw, sbH, 4, (px, py, w, h) ->
                        Theme.withAlpha(0xFFFFFF, Math.round(255 * (1 - (float) px / Math.max(1, w - 1)))),
                Theme.fade(0xFFFFFFFF, f));
        // A black overlay running from transparent at the top to opaque at the bottom creates the
        // brightness axis.
        Ui.baked(g, "val", ix, sbY, iw, sbH, 4, (px, py, w, h) ->
                        Theme.withAlpha(0x000000, Math.round(255 * ((float) py / Math.max(1, h - 1)))),
                Theme.fade(0xFFFFFFFF, f));
        Ui.border(g, ix, sbY, iw, sbH, 4, Theme.fade(Theme.BORDER, f));
        // Positions the knob with the same mapping contentDragged uses, so the knob sits under the
        // cursor while dragging.
        knob(g, ix + Math.round(sat * iw), sbY + Math.round((1 - bri) * sbH), opaque, f);

        /* hue bar */
        final int hueY = hueY();
        // Sweeps hue from 0 to 1 across the bar's width at full saturation and brightness.
        Ui.baked(g, "hue", ix, hueY, iw, BAR_H, 4, (px, py, w, h) ->
                Color.HSBtoRGB((float) px / Math.max(1, w - 1), 1, 1) | 0xFF000000, Theme.fade(0xFFFFFFFF, f));
        knob(g, ix + Math.round(hue * iw), hueY + BAR_H / 2, hueRgb, f);

        /* opacity bar */
        labelRow(g, "Opacity", Math.round(alpha * 100) + "%", opacityLabelY(), f);
        final int alphaY = alphaY();
        // The checkerboard is drawn first so the translucent part of the ramp shows through it.
        checker(g, ix, alphaY, iw, BAR_H, 4, f);
        // A white ramp tinted by the opaque current colour, so the bar fades from clear to the
        // solid colour.
        Ui.baked(g, "ramp", ix, alphaY, iw, BAR_H, 4, (px, py, w, h) ->
                Theme.withAlpha(0xFFFFFF, Math.round(255 * ((float) px / Math.max(1, w - 1)))), Theme.fade(opaque, f));
        knob(g, ix + Math.round(alpha * iw), alphaY + BAR_H / 2, argb, f);

        /* preview + hex */
        final int rowY = rowY();
        // The checker behind the preview makes a translucent colour visibly see-through.
        checker(g, ix, rowY, ROW_H, ROW_H, 4, f);
        Ui.rect(g, ix, rowY, ROW_H, ROW_H, 4, Theme.fade(argb, f));
        Ui.border(g, ix, rowY, ROW_H, ROW_H, 4, Theme.fade(Theme.BORDER_STRONG, f));

        final int hexX = hexX();
        final int hexW = ix + iw - hexX;
        final boolean hexHover = Ui.inside(mouseX, mouseY, hexX, rowY, hexW, ROW_H);
        Ui.rect(g, hexX, rowY, hexW, ROW_H, 4, Theme.fade(hexHover || hexFocused ? Theme.COMPONENT_HOVER : Theme.COMPONENT, f));
        // The border outlines the field while editing, the way a text input does.
        Ui.border(g, hexX, rowY, hexW, ROW_H, 4, Theme.fade(hexFocused ? Theme.ACCENT : Theme.BORDER, f));
        final int textY = rowY + (ROW_H - 8) / 2;
        Ui.text(g, font, Theme.text("#"), hexX + 7, textY, Theme.fade(Theme.TEXT_DIM, f));
        final int valueX = hexX + 7 + font.width(Theme.text("#")) + 3;
        Ui.text(g, font, Theme.text(hex), valueX, textY, Theme.fade(Theme.TEXT, f));
        // Integer division by 500 ms toggles the caret on and off every half second.
        if (hexFocused && System.currentTimeMillis() / 500L % 2L == 0L) {
            final int caretX = valueX + font.width(Theme.text(hex)) + 1;
            g.fill(caretX, textY - 1, caretX + 1, textY + 9, Theme.fade(Theme.ACCENT, f));
        }
        if (hexHover) g.requestCursor(CursorTypes.IBEAM);

        /* presets */
        final int swY = swatchY();
        final int hoverSwatch = swatchAt(mouseX, mouseY);
        for (int i = 0; i < Theme.PALETTE.length; i++) {
            final int sx = swatchX(i);
            final int c = Theme.PALETTE[i];
            // Compares without alpha, so a preset stays ringed when only the opacity has been
            // changed.
            final boolean selected = (c | 0xFF000000) == opaque;
            if (selected || i == hoverSwatch) { // a selection ring, not an expansion
                Ui.border(g, sx - 2, swY - 2, SWATCH + 4, SWATCH + 4, 4, Theme.fade(selected ? Theme.ACCENT : Theme.BORDER_STRONG, f));
            }
            Ui.rect(g, sx, swY, SWATCH, SWATCH, 3, Theme.fade(c, f));
            Ui.border(g, sx, swY, SWATCH, SWATCH, 3, Theme.fade(Theme.BORDER, f));
        }
        if (hoverSwatch >= 0) Ui.pointer(g);
    }

    private static void knob(final GuiGraphicsExtractor g, final int cx, final int cy, final int fill, final float f) {
        // A drop shadow, a white ring of radius 5, then a radius-3 fill forced opaque, so a
        // transparent colour still gives a visible knob.
        Ui.shadow(g, cx - 5, cy - 4, 10, 10, 5, 3, Theme.fade(0x66000000, f));
        Ui.circle(g, cx, cy, 5, Theme.fade(0xFFFFFFFF, f));
        Ui.circle(g, cx, cy, 3, Theme.fade(fill | 0xFF000000, f));
    }

    private static void checker(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h,
                                final int radius, final float f) {
        // Baked separately per theme, since the checker colours differ.
        Ui.baked(g, Theme.LIGHT ? "checker_light" : "checker", x, y, w, h, radius, (px, py, pw, ph) -> {
            // Cells are 4 GUI units scaled by Ui.scale(), alternating colours by the parity of the
            // cell column plus the cell row.
            final int cell = 4 * Ui.scale();
            return (px / cell + py / cell) % 2 == 0 ? Theme.CHECKER_A : Theme.CHECKER_B;
        }, Theme.fade(0xFFFFFFFF, f));
    }
}
