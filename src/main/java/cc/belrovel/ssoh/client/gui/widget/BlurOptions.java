/*
 * Popover that lets the user pick a blur Mode from a three-way segmented control and set an
 * integer strength with a slider, reporting each change through the constructor callbacks. Row
 * positions are chained: each y-helper builds on the previous one starting from contentY(), and
 * height() ends the chain, so inserting a row only means adjusting the next helper. A press on the
 * slider starts a drag that lasts until contentReleased, and while it lasts the pointer's x sets
 * the strength.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Popover for the blur tool's settings: the effect {@link Mode} plus a {@code strength}
 * slider.
 */
public final class BlurOptions extends Popover {

    /** The blur effect applied to a dragged region. */
    public enum Mode {
        ALL(Icon.DROP, "Blur", "Soft blur over the whole box"),
        MOSAIC(Icon.BLUR, "Mosaic", "Pixelates the whole box"),
        /** Only text — uses on-device OCR to find and pixelate the words. */
        TEXT(Icon.TEXT, "Text", "Finds text (on-device OCR), pixelates it");

        public final Icon icon;
        public final String label;
        /**
         * Drawn as the dim caption under the segmented control for the selected mode.
         */
        final String description;

        Mode(Icon icon, String label, String description) {
            this.icon = icon;
            this.label = label;
            this.description = description;
        }
    }

    /** Blur-strength bounds. */
    public static final int MIN_STRENGTH = 2;
    /**
     * Inclusive ends of the linear slider mapping used in both contentDragged and renderContent.
     */
    public static final int MAX_STRENGTH = 40;

    private final Consumer<Mode> onMode;
    private final IntConsumer onStrength;
    private Mode mode;
    private int strength;
    /**
     * Set by a press on the slider and cleared on release, so drags outside the track still adjust
     * strength.
     */
    private boolean draggingSlider;

    public BlurOptions(Font font, Mode mode, int strength, Consumer<Mode> onMode,
                       IntConsumer onStrength, Runnable onClose) {
        super(font, "Blur", onClose);
        this.mode = mode;
        this.strength = strength;
        this.onMode = onMode;
        this.onStrength = onStrength;
    }

    private int segY() {
        return contentY() + 13;
    }

    private int descY() {
        return segY() + SEG_H + 6;
    }

    private int strengthLabelY() {
        return descY() + 17;
    }

    private int sliderY() {
        return strengthLabelY() + 12;
    }

    @Override
    public int height() {
        // Measured from the popover's top y to the slider's bottom edge plus padding.
        return sliderY() + UiSlider.HEIGHT + PAD - y;
    }

    /**
     * Must follow the Mode declaration order, because a segment index is turned into
     * Mode.values()[seg] and the highlight uses mode.ordinal().
     */
    private static final Segment[] SEGMENTS = {
            new Segment(Mode.ALL.icon, Mode.ALL.label),
            new Segment(Mode.MOSAIC.icon, Mode.MOSAIC.label),
            new Segment(Mode.TEXT.icon, Mode.TEXT.label)
    };

    @Override
    protected void contentClicked(double mx, double my) {
        // A negative result means the press missed every segment, so the slider is tested next.
        int seg = segmentAt(mx, my, innerX(), segY(), innerW(), SEGMENTS.length);
        if (seg >= 0) {
            mode = Mode.values()[seg];
            onMode.accept(mode);
        } else if (UiSlider.hit(mx, my, innerX(), sliderY(), innerW())) {
            draggingSlider = true;
            // Applies the press position immediately, so a single click without movement already
            // sets the value.
            contentDragged(mx, my);
        }
    }

    @Override
    protected boolean contentDragged(double mx, double my) {
        if (!draggingSlider) {
            return false;
        }
        float t = UiSlider.valueAt(mx, innerX(), innerW());
        // Maps linearly onto 2..40; for example t = 0.5 gives round(2 + 0.5 * 38) = 21.
        int value = Math.round(MIN_STRENGTH + t * (MAX_STRENGTH - MIN_STRENGTH));
        // The callback fires only when the rounded value actually changes, not on every drag
        // event.
        if (value != strength) {
            strength = value;
            onStrength.accept(value);
        }
        return true;
    }

    @Override
    protected void contentReleased() {
        draggingSlider = false;
    }

    @Override
    protected boolean contentDragging() {
        return draggingSlider;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float f) {
        int ix = innerX();
        int iw = innerW();

        labelRow(g, "Mode", null, contentY(), f);
        segmented(g, ix, segY(), iw, SEGMENTS, mode.ordinal(), mouseX, mouseY, f);
        Ui.text(g, font, Theme.text(mode.description), ix, descY(),
                Theme.fade(Theme.TEXT_DIM, f));

        labelRow(g, "Strength", String.valueOf(strength), strengthLabelY(), f);
        int sliderY = sliderY();
        // Stays highlighted for the whole drag, even after the pointer leaves the track.
        boolean hot = draggingSlider || UiSlider.hit(mouseX, mouseY, ix, sliderY, iw);
        // Inverse of the drag mapping; strength 21 gives (21 - 2) / 38 = 0.5.
        float t = (strength - MIN_STRENGTH) / (float) (MAX_STRENGTH - MIN_STRENGTH);
        UiSlider.render(g, ix, sliderY, iw, t, hot, f);
        if (hot) {
            Ui.pointer(g);
        }
    }
}
