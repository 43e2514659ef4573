/*
 * Shows a popover grid of stickers and passes the chosen sticker's id to a callback. rebuild()
 * turns the current tab and typed query into paint rows laid out in content coordinates. Only the
 * unfiltered emoji tab gets section headings and chip offsets. It must run after every tab or
 * query change, and it resets scroll to 0. Painting, hit-testing and the scrollbar all read the
 * same rows, scroll value and layout helpers, so changing cell() or the gridY() chain moves them
 * together.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.edit.StickerLibrary;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;

import org.jspecify.annotations.Nullable;

/**
 * The sticker picker popover: emoji grouped by category (with a sticky quick-jump row and a floating
 * scrollbar) or the bundled Minecraft items/blocks, both filterable by typing. Choosing one calls the
 * callback with the id.
 */
public final class StickerPicker extends Popover {

	private static final int W = 244;
	private static final int COLS = 9;
	private static final int SEARCH_H = 18;
	private static final int CHIPS_H = 20;
	private static final int HEADER_H = 15;
	private static final int MIN_ROWS = 5;
	private static final int MAX_ROWS = 12;
	private static final int SCROLLBAR_W = 5;

	/**
	 * Shared by all pickers: it is set on every tab switch and read as the starting tab of each
	 * new instance.
	 */
	private static int lastTab;

	private static final Segment[] TABS = {
			new Segment(Icon.STICKER, "Emoji"),
			new Segment(Icon.IMAGE, "Minecraft")
	};

	private final Consumer<String> onPick;

	private int tab = lastTab;
	private String query = "";
	/**
	 * Pixels of content scrolled off the top of the grid. Every writer clamps it to
	 * 0..maxScroll(), except rebuild(), which sets it to 0.
	 */
	private double scroll;
	/**
	 * Number of visible grid rows; fitHeight() replaces the starting 10 with a value from 5 to 12.
	 */
	private int gridRows = 10;
	/** Built paint rows; {@code heading} is non-null for section/category dividers. */
	private final List<Row> rows = new ArrayList<>();
	/** Scroll offset of each section's divider. */
	private final List<Integer> sectionOffsets = new ArrayList<>();
	private int contentHeight;
	private int stickerCount;
	/**
	 * Set by a press on the scrollbar strip and cleared on release; while it is set, drags move
	 * the thumb and sticker hover is suppressed.
	 */
	private boolean draggingScrollbar;
	/**
	 * Distance from the thumb's top to the pointer at the press, so the thumb keeps that offset
	 * while it is dragged.
	 */
	private double scrollbarGrab;

	public StickerPicker(Font font, Consumer<String> onPick, Runnable onClose) {
		super(font, "Stickers", onClose);
		this.onPick = onPick;
		rebuild();
	}

	@Override
	public int width() {
		return W;
	}

	/** Shrinks the visible grid so the popover fits {@code maxHeight}, never below MIN_ROWS. */
	public void fitHeight(int maxHeight) {
		// Counts down from MAX_ROWS, measuring height() again at each step; if even MIN_ROWS rows
		// are too tall, the loop stops at 5 and the popover stays taller than maxHeight.
		gridRows = MAX_ROWS;
		while (gridRows > MIN_ROWS && height() > maxHeight) gridRows--;
	}

	private boolean showChips() {
		// Chips only fit the grouped emoji layout, which rebuild() builds under this same
		// condition.
		return tab == 0 && query.isEmpty();
	}

	private void rebuild() {
		rows.clear();
		sectionOffsets.clear();
		int cell = cell();
		int y = 0;

		if (tab == 0 && query.isEmpty()) {
			// Emoji, grouped: a heading row per section, then its stickers in rows of COLS.
			int section = 0;
			for (StickerLibrary.Section s : StickerLibrary.emojiSections()) {
				sectionOffsets.add(y);
				rows.add(new Row(s.name(), List.of(), y, section));
				y += HEADER_H;
				// Each section takes HEADER_H plus one cell per row of up to COLS; e.g. a 20-emoji
				// section uses 15 px plus 3 cells, with rows of 9, 9 and 2.
				for (int i = 0; i < s.stickers().size(); i += COLS) {
					rows.add(new Row(null, s.stickers().subList(i, Math.min(s.stickers().size(), i + COLS)), y, section));
					y += cell;
				}
				section++;
			}
			stickerCount = StickerLibrary.emojis().size();
		} else {
			// In the filtered or Minecraft view the rows are a flat run with no headings, so
			// sectionOffsets stays empty and no chips exist.
			List<StickerLibrary.Sticker> source = tab == 0 ? StickerLibrary.emojis() : StickerLibrary.minecraft();
			List<StickerLibrary.Sticker> shown = StickerLibrary.search(source, query);
			for (int i = 0; i < shown.size(); i += COLS) {
				rows.add(new Row(null, shown.subList(i, Math.min(shown.size(), i + COLS)), y, 0));
				y += cell;
			}
			stickerCount = shown.size();
		}

		contentHeight = y;
		// A changed list makes the old offset meaningless, so every rebuild returns to the top.
		scroll = 0;
	}

	/** One paint row: a heading (emoji category) or a run of stickers. */
	private record Row(@Nullable String heading, List<StickerLibrary.Sticker> stickers, int y, int section) {
		int height(int cell) {
			return heading != null ? HEADER_H : cell;
		}
	}

	/** Square sticker cell size — derived from the content width, not the popover's fixed {@link #W}. */
	private int cell() {
		// Nine columns share the inner width minus the 5 px scrollbar and a 4 px gap, rounded
		// down. E.g. an inner width of 232 gives (232 - 9) / 9 = 24, so the grid spans 216 px and
		// stays clear of the scrollbar.
		return (innerW() - SCROLLBAR_W - 4) / COLS;
	}

	private int tabsY() {
		return contentY();
	}

	private int searchY() {
		return tabsY() + SEG_H + 6;
	}

	private int chipsY() {
		return searchY() + SEARCH_H + 5;
	}

	private int gridY() {
		// Without the chip strip the grid starts 23 px higher: search bottom + 6 instead of + 5 +
		// 20 + 4.
		return showChips() ? chipsY() + CHIPS_H + 4 : searchY() + SEARCH_H + 6;
	}

	private int gridH() {
		return gridRows * cell();
	}

	private int gridW() {
		return COLS * cell();
	}

	@Override
	public int height() {
		// Always reserves room for the chip strip, even when chips are hidden, so the size stays
		// fixed while typing; the spare 23 px go to the visible grid instead.
		return searchY() + SEARCH_H + 5 + CHIPS_H + 4 + gridRows * cell() + PAD - y;
	}

	private int maxScroll() {
		// Content height minus the visible grid height (the same expression visibleGridH() uses),
		// floored at 0.
		return Math.max(0, contentHeight - (y + height() - PAD - gridY()));
	}

	private int visibleGridH() {
		return y + height() - PAD - gridY();
	}

	/** The sticker under a point; null over a divider (headings don't steal the click). */
	private StickerLibrary.@Nullable Sticker stickerAt(double mx, double my) {
		// Bounded by gridW(), so a point over the right gap or the scrollbar never maps to a
		// column.
		if (!Ui.inside(mx, my, innerX(), gridY(), gridW(), visibleGridH())) return null;
		// Converts the screen y into content coordinates, which is the space Row.y is stored in.
		double contentY = my - gridY() + scroll;
		int cellSize = cell();
		for (Row row : rows) {
			if (row.heading() == null && contentY >= row.y() && contentY < row.y() + cellSize) {
				int col = (int) ((mx - innerX()) / cellSize);
				// A short last row has fewer than COLS stickers, so a point right of its end
				// yields null.
				return col < row.stickers().size() ? row.stickers().get(col) : null;
			}
		}
		return null;
	}

	/** The section whose divider last scrolled to the top — drives the highlighted chip. */
	private int currentSection() {
		int current = 0;
		for (int i = 0; i < sectionOffsets.size(); i++) {
			// The 2 px slack lets a section count as current when scroll sits just short of its
			// divider; with no sections the result is 0.
			if (sectionOffsets.get(i) <= scroll + 2) current = i;
		}
		return current;
	}

	private int chipAt(double mx, double my) {
		if (!showChips() || !Ui.inside(mx, my, innerX(), chipsY(), innerW(), CHIPS_H)) return -1;
		int count = sectionOffsets.size();
		// Splits innerW() into equal slices, matching the edges renderContent draws; e.g. 9
		// sections over 232 px put x = 60 in slice 60 * 9 / 232 = 2.
		int index = (int) ((mx - innerX()) * count / innerW());
		return index >= 0 && index < count ? index : -1;
	}

	private int scrollbarX() {
		return innerX() + innerW() - SCROLLBAR_W;
	}

	/** The scrollbar thumb: {y, height}. */
	private int[] thumb() {
		int h = visibleGridH();
		int max = maxScroll();
		// The thumb's share of the track equals the visible share of the content, since content =
		// h + max. E.g. h = 240 and max = 480 give 240 * 240 / 720 = 80 px, and the thumb is never
		// under 18 px. The long product keeps h * h from overflowing int.
		int thumbH = max == 0 ? h : Math.max(18, (int) ((long) h * h / (h + max)));
		// Maps scroll 0..max onto the free travel h - thumbH; with the numbers above and scroll
		// 240, the thumb sits 160 * 0.5 = 80 px below gridY().
		int thumbY = gridY() + (max == 0 ? 0 : (int) Math.round((h - thumbH) * (scroll / max)));
		return new int[]{thumbY, thumbH};
	}

	@Override
	protected void contentClicked(double mx, double my) {
		// The first match wins, in this order: tabs, chips, the scrollbar strip, then stickers.
		int tabHit = segmentAt(mx, my, innerX(), tabsY(), innerW(), TABS.length);
		if (tabHit >= 0) {
			if (tabHit != tab) {
				tab = tabHit;
				// Stored statically so the next picker opens on this tab; switching clears the
				// filter before rebuilding.
				lastTab = tabHit;
				query = "";
				rebuild();
			}
			return;
		}
		int chip = chipAt(mx, my);
		if (chip >= 0) {
			// Capped at maxScroll(), so a section near the end of the content may not reach the
			// top.
			scroll = Math.min(maxScroll(), sectionOffsets.get(chip));
			return;
		}
		// The hit strip reaches 2 px past each side of the bar, and it only exists when there is
		// something to scroll.
		if (maxScroll() > 0 && Ui.inside(mx, my, scrollbarX() - 2, gridY(), SCROLLBAR_W + 4, visibleGridH())) {
			int[] bar = thumb();
			draggingScrollbar = true;
			// A press on the thumb keeps the grab point, while a press elsewhere on the track
			// centres the thumb on the pointer; the drag call below then jumps there at once.
			scrollbarGrab = (my >= bar[0] && my < bar[0] + bar[1]) ? my - bar[0] : bar[1] / 2.0;
			contentDragged(mx, my);
			return;
		}
		var sticker = stickerAt(mx, my);
		if (sticker != null) onPick.accept(sticker.id());
	}

	@Override
	protected boolean contentDragged(double mx, double my) {
		if (!draggingScrollbar) return false;
		int[] bar = thumb();
		// Inverse of thumb(): the thumb's top relative to gridY(), as a fraction of the free
		// travel, is scaled to maxScroll(). The track > 0 check avoids dividing by zero when the
		// thumb fills the track.
		double track = visibleGridH() - bar[1];
		if (track > 0) {
			double t = (my - scrollbarGrab - gridY()) / track;
			scroll = Math.max(0, Math.min(maxScroll(), t * maxScroll()));
		}
		return true;
	}

	@Override
	protected void contentReleased() {
		draggingScrollbar = false;
	}

	@Override
	protected boolean contentDragging() {
		return draggingScrollbar;
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double amount) {
		if (!contains(mx, my)) return false;
		// Each notch moves three cells; a positive amount scrolls toward the top, clamped to
		// 0..maxScroll().
		scroll = Math.max(0, Math.min(maxScroll(), scroll - amount * cell() * 3));
		return true;
	}

	// --- Filter typing. ---

	@Override
	public boolean wantsTextInput() {
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.isEscape()) {
			close();
			return true;
		}
		// This key code removes the query's last char and rebuilds; with an empty query the key is
		// still consumed.
		if (event.key() == 42) {
			if (!query.isEmpty()) {
				query = query.substring(0, query.length() - 1);
				rebuild();
			}
			return true;
		}
		if (event.isPaste()) {
			// Paste the clipboard into the filter without its line breaks.
			query += Minecraft.getInstance().keyboardHandler.getClipboard().replaceAll("[\\r\\n]", "");
			rebuild();
			return true;
		}
		// Enter picks the first match.
		if (event.isConfirmation()) {
			// Heading rows carry empty lists, so this lands on the first sticker of the first
			// section, or on the first search hit; with no rows nothing is picked.
			for (Row row : rows) {
				if (!row.stickers().isEmpty()) {
					onPick.accept(row.stickers().get(0).id());
					break;
				}
			}
			return true;
		}
		// Swallow every other key.
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		int cp = event.codepoint();
		// Skips control characters below space and DEL; every typed char is consumed either way.
		if (cp >= 32 && cp != 127) {
			query += event.codepointAsString();
			rebuild();
		}
		return true;
	}

	/** One sticker, resolved from whichever atlas holds it. */
	private void drawSticker(GuiGraphicsExtractor graphics, StickerLibrary.Sticker sticker,
			int x, int y, int size, float alpha) {
		// The tile position comes from the index: column = index mod tiles per row, row = index
		// div tiles per row, each times the tile size. E.g. Minecraft index 10 reads from (32, 16)
		// and emoji index 70 from (288, 96). The 16 or 48 px region is scaled to size.
		int atlasIndex = sticker.atlasIndex();
		if (sticker.pixelArt()) {
			// Minecraft atlas: 8 columns of 16px tiles.
			graphics.blit(RenderPipelines.GUI_TEXTURED, StickerLibrary.mcTexture(),
					x, y, (atlasIndex % 8) * 16,
					(atlasIndex / 8) * 16, size, size,
					16, 16,
					128, StickerLibrary.mcAtlasHeight(),
					Theme.fade(0xFFFFFFFF, alpha));
		} else {
			// Emoji atlas: 32 columns of 48px tiles.
			graphics.blit(RenderPipelines.GUI_TEXTURED, StickerLibrary.emojiTexture(),
					x, y, (atlasIndex % 32) * 48,
					(atlasIndex / 32) * 48, size, size,
					48, 48,
					StickerLibrary.emojiAtlasWidth(), StickerLibrary.emojiAtlasHeight(),
					Theme.fade(0xFFFFFFFF, alpha));
		}
	}

	@Override
	protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float alpha) {
		segmented(graphics, innerX(), tabsY(), innerW(), TABS, tab, mouseX, mouseY, alpha);

		// Search bar.
		int sy = searchY();
		Ui.rect(graphics, innerX(), sy, innerW(), SEARCH_H, 4, Theme.fade(Theme.COMPONENT, alpha));
		Ui.border(graphics, innerX(), sy, innerW(), SEARCH_H, 4, Theme.fade(Theme.BORDER_STRONG, alpha));
		Ui.icon(graphics, Icon.SEARCH, innerX() + 6, sy + 4, 10, Theme.fade(Theme.TEXT_DIM, alpha));
		int tx = innerX() + 20;
		// Centres the 8 px text vertically in the 18 px bar.
		int ty = sy + (SEARCH_H - 8) / 2;
		if (query.isEmpty()) {
			String hint = "Type to filter  \u00b7  " + stickerCount + (tab == 0 ? " emoji" : " stickers");
			Ui.text(graphics, font, Theme.text(hint), tx, ty, Theme.fade(Theme.TEXT_DIM, alpha));
		} else {
			Ui.text(graphics, font, Theme.text(query), tx, ty, Theme.fade(Theme.TEXT, alpha));
			// Moves tx past the query so the caret drawn below sits right after it.
			tx += font.width(Theme.text(query)) + 1;
			String count = stickerCount + " found";
			Ui.text(graphics, font, Theme.text(count), innerX() + innerW() - 6 - font.width(Theme.text(count)),
					ty, Theme.fade(Theme.TEXT_DIM, alpha));
		}
		// The caret only blinks while there is a query.
		if (!query.isEmpty() && System.currentTimeMillis() / 530 % 2 == 0) {
			// The phase comes from the system clock, so the caret is on for 530 ms and then off
			// for 530 ms.
			graphics.fill(tx, ty - 1, tx + 1, ty + 9, Theme.fade(Theme.ACCENT_HOVER, alpha));
		}

		// Sticky category strip over the grid.
		int hoverChip = chipAt(mouseX, mouseY);
		if (showChips()) {
			var sections = StickerLibrary.emojiSections();
			int count = sections.size();
			int current = currentSection();
			for (int i = 0; i < count; i++) {
				// Chip edges use the same integer division as chipAt(). Each width is the
				// difference between consecutive edges, so the chips tile innerW() exactly; e.g.
				// 232 / 9 gives widths of 25 or 26.
				int cx = innerX() + i * innerW() / count;
				int cw = (i + 1) * innerW() / count - i * innerW() / count;
				if (i == current) {
					Ui.rect(graphics, cx + 1, chipsY(), cw - 2, CHIPS_H, 4,
							Theme.fade(Theme.withAlpha(Theme.ACCENT, 64), alpha));
					Ui.rect(graphics, cx + 4, chipsY() + CHIPS_H - 2, cw - 8, 2, 1,
							Theme.fade(Theme.ACCENT, alpha));
				} else if (i == hoverChip) {
					Ui.rect(graphics, cx + 1, chipsY(), cw - 2, CHIPS_H, 4, Theme.fade(Theme.HOVER_TINT, alpha));
				}
				// Each chip shows its section's first sticker at 14 px, so every section needs at
				// least one sticker or get(0) throws.
				drawSticker(graphics, sections.get(i).stickers().get(0),
						cx + (cw - 14) / 2, chipsY() + 3, 14, alpha);
			}
			if (hoverChip >= 0) Ui.tooltip(sections.get(hoverChip).name());
		}

		// Grid — clipped by scissor so partial rows scroll cleanly out of the box.
		int cell = cell();
		int gy = gridY();
		int gh = visibleGridH();
		var hover = draggingScrollbar ? null : stickerAt(mouseX, mouseY);
		graphics.enableScissor(innerX(), gy, innerX() + innerW(), gy + gh);
		for (Row row : rows) {
			// Row.y is a content coordinate; subtracting the rounded scroll puts it on screen, and
			// rows wholly outside the grid are skipped.
			int ry = gy + row.y() - (int) Math.round(scroll);
			if (ry + row.height(cell) < gy || ry > gy + gh) continue;
			if (row.heading() != null) {
				Ui.text(graphics, font, Theme.bold(row.heading()), innerX() + 2, ry + 4,
						Theme.fade(Theme.TEXT_DIM, alpha));
				continue;
			}
			for (int col = 0; col < row.stickers().size(); col++) {
				var sticker = row.stickers().get(col);
				int cx = innerX() + col * cell;
				// A reference comparison; both sides come from the same rows list.
				boolean isHover = sticker == hover;
				if (isHover) Ui.rect(graphics, cx, ry, cell, cell, 4, Theme.fade(Theme.HOVER_TINT, alpha));
				int pad = 3;
				drawSticker(graphics, sticker, cx + pad, ry + pad, cell - pad * 2, alpha);
			}
		}
		graphics.disableScissor();

		if (rows.isEmpty()) {
			Ui.centeredText(graphics, font, Theme.text("Nothing matches \"" + query + "\""),
					innerX() + gridW() / 2, gy + gh / 2 - 4, Theme.fade(Theme.TEXT_DIM, alpha));
		}

		// Floating scrollbar, only when there's something to scroll.
		if (maxScroll() > 0) {
			int[] bar = thumb();
			// The thumb lights up while dragged, or while the pointer is in the same widened strip
			// that contentClicked tests.
			boolean hotBar = draggingScrollbar
					|| Ui.inside(mouseX, mouseY, scrollbarX() - 2, gy, SCROLLBAR_W + 4, gh);
			Ui.rect(graphics, scrollbarX(), gy, SCROLLBAR_W, gh, 2, Theme.fade(Theme.TRACK, alpha));
			Ui.rect(graphics, scrollbarX(), bar[0], SCROLLBAR_W, bar[1], 2,
					Theme.fade(hotBar ? Theme.ACCENT : Theme.SCROLLBAR, alpha));
		}
		if (hover != null || hoverChip >= 0) Ui.pointer(graphics);
		if (hover != null) {
			// Minecraft items show their names; emotes show their shortcode.
			String name = hover.name();
			// Emoji tooltips wrap the first space-separated word of the name in colons; Minecraft
			// stickers show the full name.
			Ui.tooltip(hover.pixelArt() ? name : ":" + name.split(" ")[0] + ":");
		}
	}
}
