/*
 * Collects menu rows in insertion order, sizes the popup to its widest text in at, and then draws
 * and hit-tests by walking the same list with the same per-kind heights, so rows drawn by render
 * line up with rows found by entryAt. Each row has a kind: 0 is a clickable item, 1 a heading and
 * 2 a separator. render clamps the stored position into the screen on every frame, and later
 * clicks are tested against that clamped position.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A small popup menu of actions, kept on screen near where it was opened.
 * Built fluently ({@code .item(...).danger(...)}) then positioned with
 * {@link #at}.
 */
public final class ContextMenu {
	private static final int ITEM_H = 18;
	private static final int LABEL_H = 14;
	private static final int SEP_H = 7;
	private static final int PAD = 4;
	private final Font font;

	/**
	 * kind selects the row type (0 item, 1 heading, 2 separator); icon and action may be null, and
	 * headings and separators carry neither.
	 */
	private record Entry(@Nullable Icon icon, String text, boolean checked, boolean danger, @Nullable Runnable action, int kind) {
	}

	private final List<Entry> entries = new ArrayList<>();
	private final Anim appear = new Anim(0);
	private int x;
	private int y;
	/**
	 * Used until at is called, which replaces it with the measured width.
	 */
	private int width = 120;

	public ContextMenu(Font font) {
		this.font = font;
	}

	public ContextMenu item(@Nullable Icon icon, String text, Runnable action) {
		entries.add(new Entry(icon, text, false, false, action, 0));
		return this;
	}

	/** A toggleable row; when checked it shows a check icon in the accent color. */
	public ContextMenu check(String text, boolean checked, Runnable action) {
		entries.add(new Entry(checked ? Icon.CHECK : null, text, checked, false, action, 0));
		return this;
	}

	public ContextMenu danger(@Nullable Icon icon, String text, Runnable action) {
		entries.add(new Entry(icon, text, false, true, action, 0));
		return this;
	}

	/** A bold, dimmed group heading that cannot be clicked. */
	public ContextMenu label(String text) {
		entries.add(new Entry(null, text, false, false, null, 1));
		return this;
	}

	public ContextMenu separator() {
		entries.add(new Entry(null, "", false, false, null, 2));
		return this;
	}

	/** Size to contents and anchor at the click point. */
	public ContextMenu at(int x, int y) {
		this.x = x;
		this.y = y;
		int w = 100;
		for (Entry e : entries) {
			// Headings are measured bold because they are drawn bold; 38 covers the text start at
			// x+25 plus a right margin, so a 70-pixel label gives 108, and the result never drops
			// below 100.
			w = Math.max(w, font.width(e.kind() == 1 ? Theme.bold(e.text()) : Theme.text(e.text())) + 38);
		}
		this.width = w;
		return this;
	}

	private int height() {
		int h = PAD * 2;
		for (Entry e : entries) {
			// Heights follow the kind, so two items and a separator give 8 + 18 + 18 + 7 = 51.
			h += e.kind() == 0 ? ITEM_H : e.kind() == 1 ? LABEL_H : SEP_H;
		}
		return h;
	}

	public boolean contains(double mx, double my) {
		return Ui.inside(mx, my, x, y, width, height());
	}

	private int entryAt(double mx, double my) {
		if (!contains(mx, my)) {
			return -1;
		}
		int ey = y + PAD;
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			int h = e.kind() == 0 ? ITEM_H : e.kind() == 1 ? LABEL_H : SEP_H;
			if (my >= ey && my < ey + h) {
				// A heading or separator under the pointer yields -1, so only kind 0 rows can be
				// hovered or clicked.
				return e.kind() == 0 ? i : -1;
			}
			ey += h;
		}
		return -1;
	}

	/** @return whether the click landed inside the menu (runs the item) */
	public boolean mouseClicked(double mx, double my) {
		int index = entryAt(mx, my);
		if (index >= 0 && entries.get(index).action() != null) {
			entries.get(index).action().run();
		}
		// Reports containment even when nothing ran, so clicks on headings, separators or padding
		// are still consumed by the menu.
		return contains(mx, my);
	}

	public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		float f = appear.to(1, 24);
		int h = height();
		// Keeps a 4-pixel margin: with guiWidth 400 and width 120, x 350 becomes 276; a menu wider
		// than the screen stays pinned at 4 because Math.max is applied last.
		x = Math.max(4, Math.min(x, g.guiWidth() - width - 4));
		y = Math.max(4, Math.min(y, g.guiHeight() - h - 4));

		g.nextStratum();
		Ui.shadow(g, x, y + 2, width, h, 7, 12, Theme.fade(0x80000000, f));
		Ui.rect(g, x, y, width, h, 7, Theme.fade(Theme.POPUP, f));
		Ui.border(g, x, y, width, h, 7, Theme.fade(Theme.BORDER, f));

		// Computed after clamping so the highlight matches the rows as drawn.
		int hover = entryAt(mouseX, mouseY);
		int ey = y + PAD;
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (e.kind() == 1) {
				Ui.text(g, font, Theme.bold(e.text()), x + 10, ey + 4, Theme.fade(Theme.TEXT_DIM, f));
				ey += LABEL_H;
				continue;
			}
			if (e.kind() == 2) {
				Ui.hline(g, x + 6, ey + 3, width - 12, Theme.fade(Theme.BORDER, f));
				ey += SEP_H;
				continue;
			}
			if (i == hover) {
				Ui.rect(g, x + 3, ey, width - 6, ITEM_H, 4,
						Theme.fade(e.danger() ? Theme.withAlpha(Theme.DANGER, 51) : Theme.HOVER_TINT, f));
			}
			// Danger rows turn brighter on hover, checked rows use the accent, and all others use
			// plain text color.
			int color = e.danger() ? (i == hover ? Theme.DANGER_HOVER : Theme.DANGER) : e.checked() ? Theme.ACCENT_HOVER : Theme.TEXT;
			if (e.icon() != null) {
				// Checked rows take the accent, danger rows reuse their text color, and any other
				// icon is dimmed.
				Ui.icon(g, e.icon(), x + 9, ey + 4, 10, Theme.fade(e.checked() ? Theme.ACCENT_HOVER : e.danger() ? color : Theme.TEXT_DIM, f));
			}
			Component text = Theme.text(e.text());
			Ui.text(g, font, text, x + 25, ey + 5, Theme.fade(color, f));
			ey += ITEM_H;
		}
		// The pointer cursor shows only over a clickable item.
		if (hover >= 0) {
			Ui.pointer(g);
		}
	}
}
