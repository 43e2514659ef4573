/*
 * Builds the text tool's options popover and reports each choice through a callback. The font and
 * background buttons only run their callbacks. Style and size are held locally, updated on a click
 * or drag, and reported; sync() overwrites them from the edited annotation. The vertical layout is
 * a chain of helpers starting at contentY(), so changing one spacing shifts every control below it
 * and height().
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.edit.TextAnnotation;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * Text-tool options: a font button, the text style, the background colour and a size slider.
 */
public final class TextOptions extends Popover {

	/**
	 * Bounds of the size slider, in the pixel units the Size label shows.
	 */
	public static final int MIN_SIZE = 10;
	public static final int MAX_SIZE = 160;

	private static final Segment[] SEGMENTS = {
			new Segment(Icon.TEXT, "Plain"),
			new Segment(Icon.TEXT_BOX, "Box"),
			new Segment(Icon.BUBBLE, "Bubble")
	};

	private final Consumer<TextAnnotation.Style> onStyle;
	private final IntConsumer onSize;
	private final Supplier<String> fontName;
	private final Runnable onFont;
	/** The explicit background colour, or null when it follows {@link #autoBackground}. */
	private final Supplier<@Nullable Integer> background;
	/**
	 * Colour used for the swatch when background yields null.
	 */
	private final IntSupplier autoBackground;
	private final Runnable onBackground;

	private TextAnnotation.Style style;
	private int size;
	private boolean draggingSlider;

	private static final int FONT_H = 20;

	public TextOptions(Font font, TextAnnotation.Style style, int size,
			Consumer<TextAnnotation.Style> onStyle, IntConsumer onSize,
			Supplier<String> fontName, Runnable onFont, Supplier<@Nullable Integer> background,
			IntSupplier autoBackground, Runnable onBackground, Runnable onClose) {
		super(font, "Text", onClose);
		this.background = background;
		this.autoBackground = autoBackground;
		this.onBackground = onBackground;
		this.fontName = fontName;
		this.onFont = onFont;
		this.style = style;
		this.size = size;
		this.onStyle = onStyle;
		this.onSize = onSize;
	}

	/** Mirrors the edited annotation's style and size. */
	public void sync(TextAnnotation.Style style, int size) {
		this.style = style;
		this.size = size;
	}

	private int fontY() {
		return contentY() + 13;
	}

	private int segY() {
		// Leaves 13 px under the Style label drawn at styleLabelY().
		return fontY() + FONT_H + 17;
	}

	private int styleLabelY() {
		return fontY() + FONT_H + 4;
	}

	private int bgY() {
		return segY() + SEG_H + 6;
	}

	private int sizeLabelY() {
		// The 20 is the background button's height, as used in contentClicked and renderContent.
		return bgY() + 20 + 8;
	}

	private int sliderY() {
		return sizeLabelY() + 12;
	}

	private int hintY() {
		return sliderY() + UiSlider.HEIGHT + 8;
	}

	@Override
	public int height() {
		// The 9 px covers the hint line's text.
		return hintY() + 9 + PAD - y;
	}

	/** Slider position for the current size; the slider is quadratic so small sizes get more travel. */
	private float sliderT() {
		// Inverse of the mapping in contentDragged: size 10 gives 0, 160 gives 1 and 48 gives
		// about 0.5, so the left half of the track covers sizes 10 to 48.
		return (float) Math.sqrt((size - MIN_SIZE) / (float) (MAX_SIZE - MIN_SIZE));
	}

	@Override
	protected void contentClicked(double mx, double my) {
		if (Ui.inside(mx, my, innerX(), fontY(), innerW(), FONT_H)) {
			onFont.run();
			return;
		}
		if (Ui.inside(mx, my, innerX(), bgY(), innerW(), 20)) {
			onBackground.run();
			return;
		}
		int seg = segmentAt(mx, my, innerX(), segY(), innerW(), SEGMENTS.length);
		if (seg >= 0) {
			// Relies on Style's constant order matching SEGMENTS; render picks the highlighted
			// segment by ordinal in the same way.
			style = TextAnnotation.Style.values()[seg];
			onStyle.accept(style);
		} else if (UiSlider.hit(mx, my, innerX(), sliderY(), innerW())) {
			draggingSlider = true;
			// The press itself applies a value, so a click without a drag still sets the size.
			contentDragged(mx, my);
		}
	}

	@Override
	protected boolean contentDragged(double mx, double my) {
		if (!draggingSlider) return false;
		float t = UiSlider.valueAt(mx, innerX(), innerW());
		// Squares t before scaling: t = 0.5 gives 10 + 0.25 * 150 = 47.5, which rounds to 48.
		int value = Math.round(MIN_SIZE + t * t * (MAX_SIZE - MIN_SIZE));
		// onSize fires only when the rounded value changes, not on every mouse move.
		if (value != size) {
			size = value;
			onSize.accept(value);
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
	protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float alpha) {
		int ix = innerX();
		int iw = innerW();

		// Font button.
		labelRow(graphics, "Font", null, contentY(), alpha);
		int fy = fontY();
		boolean fontHover = Ui.inside(mouseX, mouseY, ix, fy, iw, FONT_H);
		Ui.rect(graphics, ix, fy, iw, FONT_H, 4,
				Theme.fade(fontHover ? Theme.COMPONENT_HOVER : Theme.COMPONENT, alpha));
		Ui.border(graphics, ix, fy, iw, FONT_H, 4, Theme.fade(Theme.BORDER, alpha));
		Ui.icon(graphics, Icon.FONT, ix + 6, fy + 5, 10, Theme.fade(Theme.TEXT_DIM, alpha));
		// Leaves room for the font icon on the left and the search icon near the right edge.
		String name = Ui.ellipsize(font, fontName.get(), iw - 40, Theme::bold);
		Ui.text(graphics, font, Theme.bold(name), ix + 21, fy + 6, Theme.fade(Theme.TEXT, alpha));
		Ui.icon(graphics, Icon.SEARCH, ix + iw - 16, fy + 5, 9, Theme.fade(Theme.TEXT_DIM, alpha));
		if (fontHover) Ui.pointer(graphics);

		// Style.
		labelRow(graphics, "Style", null, styleLabelY(), alpha);
		segmented(graphics, ix, segY(), iw, SEGMENTS, style.ordinal(), mouseX, mouseY, alpha);

		// Background button with a swatch of the explicit or automatic colour.
		int by = bgY();
		boolean bgHover = Ui.inside(mouseX, mouseY, ix, by, iw, 20);
		Integer bg = background.get();
		int swatch = bg != null ? bg : autoBackground.getAsInt();
		Ui.rect(graphics, ix, by, iw, 20, 4, Theme.fade(bgHover ? Theme.COMPONENT_HOVER : Theme.COMPONENT, alpha));
		Ui.border(graphics, ix, by, iw, 20, 4, Theme.fade(Theme.BORDER, alpha));
		Ui.rect(graphics, ix + 5, by + 4, 12, 12, 3, Theme.fade(swatch, alpha));
		Ui.border(graphics, ix + 5, by + 4, 12, 12, 3, Theme.fade(Theme.BORDER_STRONG, alpha));
		// Masks off alpha, so 0xFF3366CC shows as #3366CC.
		String bgLabel = bg == null ? "Background: Auto"
				: String.format("Background: #%06X", bg & 0xFFFFFF);
		Ui.text(graphics, font, Theme.bold(bgLabel), ix + 23, by + 6, Theme.fade(Theme.TEXT, alpha));
		if (bgHover) Ui.pointer(graphics);

		// Size slider.
		labelRow(graphics, "Size", size + "px", sizeLabelY(), alpha);
		int sliderY = sliderY();
		boolean hot = draggingSlider || UiSlider.hit(mouseX, mouseY, ix, sliderY, iw);
		// The thumb follows sliderT(), the same quadratic mapping used while dragging.
		UiSlider.render(graphics, ix, sliderY, iw, sliderT(), hot, alpha);
		if (hot) Ui.pointer(graphics);

		Ui.text(graphics, font, Theme.text("V to select, move & re-edit text"), ix, hintY(),
				Theme.fade(Theme.TEXT_DIM, alpha));
	}
}
