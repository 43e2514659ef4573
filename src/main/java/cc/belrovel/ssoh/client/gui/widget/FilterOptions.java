/*
 * A popover that edits an ImageFilter held by reference. Clicking a chip sets the filter's preset,
 * pressing a slider starts a drag that writes a -100..100 value, and the header Reset button
 * clears the preset and all four sliders. Every change is written straight into the filter, then
 * onChange runs. Chip, slider and height positions are all recomputed on each call from the
 * content origin and a few constants. A drag lasts from the press until contentReleased clears
 * draggingSlider.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Ui;
import cc.belrovel.ssoh.client.util.ImageFilter;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Filter options: a grid of preset chips plus four tweak sliders. Sliders edit
 * the filter's values in place (-100..100).
 */
public final class FilterOptions extends Popover {
    /**
     * Chip rows advance by CHIP_H plus a fixed 4-pixel gap, not CHIP_GAP.
     */
    private static final int COLS = 3, CHIP_H = 18, CHIP_GAP = 4;

    private static final String[] SLIDERS = {"Brightness", "Contrast", "Saturation", "Warmth"};

    private final ImageFilter filter;
    private final Runnable onChange;
    /**
     * Index into SLIDERS of the slider being dragged, or -1 when none; contentDragging reports it.
     */
    private int draggingSlider = -1;

    public FilterOptions(Font font, ImageFilter filter, Runnable onChange, Runnable onClose) {
        super(font, "Filters", onClose);
        this.filter = filter;
        this.onChange = onChange;
    }

    private int rows() {
        // Ceiling division, e.g. 7 presets in 3 columns gives (7+2)/3 = 3 rows.
        return (ImageFilter.Preset.values().length + COLS - 1) / COLS;
    }

    private int chipW() {
        // Integer division drops leftover pixels, e.g. an inner width of 200 gives (200-8)/3 = 64
        // per chip.
        return (innerW() - CHIP_GAP * (COLS - 1)) / COLS;
    }

    private int chipX(int i) {
        return innerX() + (i % COLS) * (chipW() + CHIP_GAP);
    }

    private int chipY(int i) {
        // Preset i sits in row i/COLS and column i%COLS, so chip 4 is row 1, column 1.
        return contentY() + (i / COLS) * (CHIP_H + 4);
    }

    private int sliderLabelY(int i) {
        // Slider rows start 6 pixels below the last chip row and are spaced 26 apart; each bar
        // sits 11 below its label.
        return contentY() + rows() * (CHIP_H + 4) + 6 + i * 26;
    }

    private int sliderY(int i) {
        return sliderLabelY(i) + 11;
    }

    @Override
    public int height() {
        // Measured from the popover's top y down to the bottom of the last slider plus padding.
        return sliderY(SLIDERS.length - 1) + UiSlider.HEIGHT + PAD - y;
    }

    /**
     * Follows SLIDERS order; any index above 2 falls through to warmth, and set mirrors this
     * mapping.
     */
    private int get(int slider) {
        return switch (slider) {
            case 0 -> filter.brightness;
            case 1 -> filter.contrast;
            case 2 -> filter.saturation;
            default -> filter.warmth;
        };
    }

    private void set(int slider, int value) {
        switch (slider) {
            case 0 -> filter.brightness = value;
            case 1 -> filter.contrast = value;
            case 2 -> filter.saturation = value;
            default -> filter.warmth = value;
        }
    }

    private int resetW() {
        return font.width(Theme.bold("Reset")) + 12;
    }

    private int resetX() {
        return headerRight() - resetW();
    }

    @Override
    protected boolean headerClicked(double mx, double my) {
        // The button is clickable only while it is drawn, that is while the filter is not
        // identity.
        if (!filter.isIdentity() && Ui.inside(mx, my, resetX(), headerY() - 1, resetW(), 14)) {
            filter.preset = ImageFilter.Preset.NONE;
            for (int i = 0; i < SLIDERS.length; i++) set(i, 0);
            onChange.run();
            return true;
        }
        return false;
    }

    @Override
    protected void renderHeaderExtras(GuiGraphicsExtractor g, int mouseX, int mouseY, float f) {
        // Hidden under the same condition that disables the click in headerClicked.
        if (filter.isIdentity()) return;
        boolean hover = Ui.inside(mouseX, mouseY, resetX(), headerY() - 1, resetW(), 14);
        Ui.rect(g, resetX(), headerY() - 1, resetW(), 14, 7,
                Theme.fade(hover ? Theme.COMPONENT_HOVER : Theme.COMPONENT, f));
        Ui.border(g, resetX(), headerY() - 1, resetW(), 14, 7, Theme.fade(Theme.BORDER, f));
        Ui.text(g, font, Theme.bold("Reset"), resetX() + 6, headerY() + 2, Theme.fade(Theme.TEXT_DIM, f));
        if (hover) Ui.pointer(g);
    }

    @Override
    protected void contentClicked(double mx, double my) {
        ImageFilter.Preset[] presets = ImageFilter.Preset.values();
        // Chips are tested before sliders and the first hit returns, so one click changes only one
        // thing.
        for (int i = 0; i < presets.length; i++) {
            if (Ui.inside(mx, my, chipX(i), chipY(i), chipW(), CHIP_H)) {
                filter.preset = presets[i];
                onChange.run();
                return;
            }
        }
        for (int i = 0; i < SLIDERS.length; i++) {
            if (UiSlider.hit(mx, my, innerX(), sliderY(i), innerW())) {
                draggingSlider = i;
                // Applies the value at the press point at once, so a click without any drag still
                // moves the slider.
                contentDragged(mx, my);
                return;
            }
        }
    }

    @Override
    protected boolean contentDragged(double mx, double my) {
        if (draggingSlider < 0) return false;
        // The fraction from valueAt maps onto -100..100, e.g. 0.75 gives 150-100 = 50.
        int value = Math.round(UiSlider.valueAt(mx, innerX(), innerW()) * 200f - 100f);
        // Snap to zero near the centre
        if (Math.abs(value) <= 3) value = 0;
        // Notifies only when the rounded value changes, so small mouse moves within one step don't
        // rerun onChange.
        if (value != get(draggingSlider)) {
            set(draggingSlider, value);
            onChange.run();
        }
        return true;
    }

    @Override
    protected void contentReleased() {
        draggingSlider = -1;
    }

    @Override
    protected boolean contentDragging() {
        return draggingSlider >= 0;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float f) {
        ImageFilter.Preset[] presets = ImageFilter.Preset.values();
        boolean anyHover = false;
        for (int i = 0; i < presets.length; i++) {
            int x = chipX(i), y = chipY(i);
            boolean selected = filter.preset == presets[i];
            boolean hover = Ui.inside(mouseX, mouseY, x, y, chipW(), CHIP_H);
            anyHover |= hover;
            int bg = selected ? Theme.ACCENT : hover ? Theme.COMPONENT_HOVER : Theme.COMPONENT;
            Ui.rect(g, x, y, chipW(), CHIP_H, 4, Theme.fade(bg, f));
            if (!selected) Ui.border(g, x, y, chipW(), CHIP_H, 4, Theme.fade(Theme.BORDER, f));
            Component label = Theme.bold(presets[i].label);
            Ui.centeredText(g, font, label, x + chipW() / 2, y + 5,
                    Theme.fade(selected ? Theme.TEXT_ON_ACCENT : Theme.TEXT, f));
        }

        for (int i = 0; i < SLIDERS.length; i++) {
            int value = get(i);
            labelRow(g, SLIDERS[i], (value > 0 ? "+" : "") + value, sliderLabelY(i), f);
            // The dragged slider stays highlighted even after the cursor leaves its bar.
            boolean hot = draggingSlider == i || UiSlider.hit(mouseX, mouseY, innerX(), sliderY(i), innerW());
            anyHover |= hot;
            // Inverse of the drag mapping: -100 gives 0, 0 gives 0.5, 100 gives 1.
            UiSlider.render(g, innerX(), sliderY(i), innerW(), (value + 100) / 200f, hot, f);
        }
        // A single pointer call covers any hovered chip or hot slider.
        if (anyHover) Ui.pointer(g);
    }
}
