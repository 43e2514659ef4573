/*
 * Shows a dialog that re-encodes an image with the chosen format, compression and scale, previews
 * the result with its byte size, and saves it through a file chooser. Every option change goes
 * through changed(), which stores the options as static defaults for the next dialog and marks a
 * re-encode as pending. render calls maybeEncode on each frame; once 150 ms have passed since the
 * last change, it encodes, decodes and crops on a worker thread and hands a texture back on the
 * game thread. encodeGeneration tags each job so only the newest result is kept. Layout is
 * recomputed from x and y, which render sets, and input reuses the same layout helpers.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;
import cc.belrovel.ssoh.client.util.ImageExport;
import cc.belrovel.ssoh.client.util.SaveDialog;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The "Download" dialog: preview the screenshot, pick a format (PNG / JPG),
 * quality and scale, and see the size estimate live. Encoding runs on a
 * worker thread — both the size measurement and the preview decode happen off
 * the game thread; only the texture upload returns here.
 */
public final class ExportModal implements Modal {
	private static final int WIDTH = 300;
	private static final int PAD = 12;
	private static final int PREVIEW_H = 118;
	private static final int SEG_H = 20;
	/**
	 * Indexed by scaleIndex and lastScale; index 0 is full size.
	 */
	private static final float[] SCALES = {1.0f, 0.75f, 0.5f};

	/** Last-used options survive between dialogs. */
	private static ImageExport.Format lastFormat = ImageExport.Format.PNG;
	/**
	 * These statics are shared by every dialog, so a new dialog opens with the options last chosen
	 * in any earlier one.
	 */
	private static float lastCompression = 0.3f;
	private static int lastScale = 0;

	private final Font font;
	private final BufferedImage image;
	private final String fileName;
	private final Consumer<String> onMessage;
	private final Runnable onClose;
	private final Anim appear = new Anim(0);
	/**
	 * The nanoTime suffix gives each dialog its own texture id, and close releases only that id.
	 */
	private final Identifier previewId = Identifier.fromNamespaceAndPath("screenshoting-overhaul", "export_preview/" + System.nanoTime());

	private ImageExport.Format format = lastFormat;
	private float compression = lastCompression;
	private int scaleIndex = lastScale;
	private boolean draggingSlider;

	/**
	 * Starting at 0 with a pending encode makes the first render encode at once, since the current
	 * time minus 0 exceeds 150.
	 */
	private long settingsChangedAt = 0;
	private boolean encodePending = true;
	private int encodeGeneration;

	/**
	 * -1 means not known yet; originalSize stays -1 when no original file exists.
	 */
	private long encodedSize = -1;
	private long originalSize = -1;
	private int previewW;
	private int previewH;
	private boolean hasPreview;
	private boolean saving;
	private int x;
	private int y;
	private int height;

	public ExportModal(Font font, BufferedImage image, @Nullable File original, String fileName, Consumer<String> onMessage, Runnable onClose) {
		this.font = font;
		this.image = image;
		this.fileName = fileName;
		this.onMessage = onMessage;
		this.onClose = onClose;
		this.originalSize = original != null && original.isFile() ? original.length() : -1;
	}

	private ImageExport.Settings settings() {
		return new ImageExport.Settings(format, compression, SCALES[scaleIndex]);
	}

	private void changed() {
		lastFormat = format;
		lastCompression = compression;
		lastScale = scaleIndex;
		settingsChangedAt = System.currentTimeMillis();
		encodePending = true;
	}

	/** Re-encode (debounced) off-thread; the result returns as a texture. */
	private void maybeEncode() {
		// A slider drag calls changed on every move and keeps pushing settingsChangedAt forward,
		// so encoding starts only after the input has paused for 150 ms.
		if (!encodePending || System.currentTimeMillis() - settingsChangedAt < 150) {
			return;
		}
		encodePending = false;
		// The incremented value is captured so the result can later be checked against whatever
		// job is newest by then.
		int generation = ++encodeGeneration;
		ImageExport.Settings settings = settings();
		// The crop size is in real pixels: 276 GUI units times the GUI scale, so at scale 2 the
		// crop is 552×236.
		int cropW = (WIDTH - PAD * 2) * Ui.scale();
		int cropH = PREVIEW_H * Ui.scale();
		CompletableFuture.supplyAsync(() -> {
			try {
				byte[] bytes = ImageExport.encode(image, settings);
				// Decoding the encoded bytes makes the preview show the format's actual loss, not
				// the source pixels.
				BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
				int w = Math.min(cropW, decoded.getWidth());
				int h = Math.min(cropH, decoded.getHeight());
				// The crop is centered; a 1920×1080 result cropped to 552×236 starts at (684,
				// 422).
				BufferedImage crop = decoded.getSubimage((decoded.getWidth() - w) / 2, (decoded.getHeight() - h) / 2, w, h);
				NativeImage pixels = new NativeImage(w, h, false);
				for (int py = 0; py < h; py++) {
					for (int px = 0; px < w; px++) {
						// The preview is always drawn fully opaque.
						pixels.setPixel(px, py, crop.getRGB(px, py) | 0xFF000000);
					}
				}
				// Byte count and pixels travel together in one array to the game thread.
				return new Object[]{(long) bytes.length, pixels};
			} catch (Exception e) {
				ScreenShotingOverhaul.LOGGER.warn("Export preview failed", e);
				// A failed job returns null, which leaves the earlier preview and size on screen.
				return null;
			}
		}).thenAccept(result -> Minecraft.getInstance().execute(() -> {
			if (result == null) {
				return;
			}
			NativeImage pixels = (NativeImage) result[1];
			// A newer job or close has bumped the generation, so this image is closed here because
			// no texture will take it.
			if (generation != encodeGeneration) {
				pixels.close();
				return;
			}
			encodedSize = (long) result[0];
			previewW = pixels.getWidth();
			previewH = pixels.getHeight();
			// Registering under the same id each time lets render draw the newest preview without
			// tracking which job produced it.
			Minecraft.getInstance().getTextureManager().register(previewId, new DynamicTexture(() -> "ssoh_export_preview", pixels));
			hasPreview = true;
		}));
	}

	private void saveAs() {
		if (saving) {
			return;
		}
		ImageExport.Settings settings = settings();
		// saving stays true while the file dialog is open, which blocks a second dialog. A null
		// file means the user cancelled (or the dialog failed), which clears the flag. It is set
		// first because a dialog that fails at once answers before show returns.
		saving = true;
		boolean opened = SaveDialog.show(fileName, settings.format(), file -> {
			if (file == null) {
				saving = false;
				return;
			}
			// The file is written on a worker thread, and both outcome messages are passed back to
			// the game thread.
			CompletableFuture.runAsync(() -> {
				try {
					Files.write(file.toPath(), ImageExport.encode(image, settings));
					Minecraft.getInstance().execute(() -> onMessage.accept("Saved " + file.getName()));
				} catch (Exception e) {
					ScreenShotingOverhaul.LOGGER.warn("Failed to export to {}", file, e);
					Minecraft.getInstance().execute(() -> onMessage.accept("Couldn't save the image"));
				}
			});
			// The dialog closes as soon as the write starts; the write task keeps its own image
			// and settings.
			close();
		});
		// When show reports that no dialog opened, no callback will clear the flag, so it is
		// cleared here.
		if (!opened) {
			saving = false;
		}
	}

	private void close() {
		encodeGeneration++; // a preview still encoding is closed when it returns
		// Frees this dialog's preview texture; any later result is discarded by the generation
		// check.
		Minecraft.getInstance().getTextureManager().release(previewId);
		onClose.run();
	}

	// --- Layout (relative to the dialog's top-left) -----------------------------

	private int previewY() {
		// Each section's y is built from the one above it, so changing one constant shifts every
		// section below it.
		return y + PAD + 18;
	}

	private int formatY() {
		return previewY() + PREVIEW_H + 22;
	}

	private int sliderLabelY() {
		return formatY() + SEG_H + 10;
	}

	private int sliderY() {
		return sliderLabelY() + 12;
	}

	private int scaleY() {
		return sliderY() + UiSlider.HEIGHT + 20;
	}

	private int buttonsY() {
		return scaleY() + SEG_H + 14;
	}

	private int innerX() {
		return x + PAD;
	}

	private int innerW() {
		return WIDTH - PAD * 2;
	}

	private int segAt(double mx, double my, int y, int count) {
		if (!Ui.inside(mx, my, innerX(), y, innerW(), SEG_H)) {
			return -1;
		}
		// Maps the x offset to a segment index: with 3 segments and width 276, an offset of 200
		// gives 600 / 276 = 2; the clamp keeps the right edge inside the last segment.
		return Math.max(0, Math.min(count - 1, (int) ((mx - innerX()) * count / innerW())));
	}

	private int saveW() {
		return font.width(Theme.bold("Save as…")) + 32;
	}

	private int cancelW() {
		return font.width(Theme.bold("Cancel")) + 24;
	}

	// --- Input ------------------------------------------------------------------

	@Override
	public boolean mouseClicked(double mx, double my) {
		// A click outside the dialog closes it and is still consumed.
		if (!Ui.inside(mx, my, x, y, WIDTH, height)) {
			close();
			return true;
		}
		// This hit box matches the close icon drawn in render.
		if (Ui.inside(mx, my, x + WIDTH - PAD - 14, y + PAD - 2, 16, 16)) {
			close();
			return true;
		}
		int by = buttonsY();
		int saveX = x + WIDTH - PAD - saveW();
		if (Ui.inside(mx, my, saveX, by, saveW(), 22)) {
			saveAs();
			return true;
		}
		if (Ui.inside(mx, my, saveX - 6 - cancelW(), by, cancelW(), 22)) {
			close();
			return true;
		}

		int formatIndex = segAt(mx, my, formatY(), 2);
		if (formatIndex >= 0) {
			// The index comes from the {"PNG", "JPG"} labels, so those labels must follow the
			// declaration order of Format.values(), which render also relies on through ordinal().
			format = ImageExport.Format.values()[formatIndex];
			changed();
			return true;
		}
		int scale = segAt(mx, my, scaleY(), SCALES.length);
		if (scale >= 0) {
			scaleIndex = scale;
			changed();
			return true;
		}
		// The slider responds only for lossy formats; calling mouseDragged applies the click
		// position right away.
		if (format.lossy && UiSlider.hit(mx, my, innerX(), sliderY(), innerW())) {
			draggingSlider = true;
			mouseDragged(mx, my);
		}
		// Every click inside the dialog is consumed, so nothing behind it receives input.
		return true;
	}

	@Override
	public boolean mouseDragged(double mx, double my) {
		if (!draggingSlider) {
			return false;
		}
		compression = UiSlider.valueAt(mx, innerX(), innerW());
		changed();
		return true;
	}

	@Override
	public void mouseReleased() {
		draggingSlider = false;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Escape closes, confirmation saves, and every key is consumed.
		if (event.isEscape()) {
			close();
		} else if (event.isConfirmation()) {
			saveAs();
		}
		return true;
	}

	// --- Rendering --------------------------------------------------------------

	@Override
	public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		maybeEncode();
		float f = appear.to(1, 18);
		g.nextStratum();
		// Dim everything behind the dialog.
		g.fill(0, 0, g.guiWidth(), g.guiHeight(), Theme.fade(0x99000000, f));

		// buttonsY is y plus fixed offsets, so height is 300 plus UiSlider.HEIGHT whatever y is;
		// the first computation supplies the height that the centering below needs.
		height = buttonsY() + 22 + PAD - y;
		x = (g.guiWidth() - WIDTH) / 2;
		// The top edge never goes above 8, so the title stays visible on a short screen.
		y = Math.max(8, (g.guiHeight() - height) / 2);
		height = buttonsY() + 22 + PAD - y;

		Ui.shadow(g, x, y + 4, WIDTH, height, 10, 24, Theme.fade(0xA0000000, f));
		Ui.rect(g, x, y, WIDTH, height, 10, Theme.fade(Theme.POPUP, f));
		Ui.border(g, x, y, WIDTH, height, 10, Theme.fade(Theme.BORDER, f));

		Ui.icon(g, Icon.SAVE, innerX(), y + PAD, 11, Theme.fade(Theme.ACCENT_HOVER, f));
		Ui.text(g, font, Theme.bold("Download"), innerX() + 16, y + PAD + 2, Theme.fade(Theme.TEXT, f));
		boolean closeHover = Ui.inside(mouseX, mouseY, x + WIDTH - PAD - 14, y + PAD - 2, 16, 16);
		Ui.icon(g, Icon.CLOSE, x + WIDTH - PAD - 12, y + PAD, 12, Theme.fade(closeHover ? Theme.TEXT : Theme.TEXT_DIM, f));

		// Live preview: the encoded image, center-cropped at 100% rather than
		// downsampled, so compression artifacts stay visible.
		int py = previewY();
		Ui.rect(g, innerX(), py, innerW(), PREVIEW_H, 4, Theme.fade(Theme.CHECKER_B, f));
		if (hasPreview) {
			int s = Ui.scale();
			// The texture is previewW real pixels, which covers previewW / s GUI units; at scale 2
			// a 552-pixel crop covers the full 276-unit width with no offset.
			float px = innerX() + (innerW() - (float) previewW / s) / 2f;
			float pyy = py + (PREVIEW_H - (float) previewH / s) / 2f;
			// The scissor clips the image to the preview box.
			g.enableScissor(innerX(), py, innerX() + innerW(), py + PREVIEW_H);
			Ui.texture(g, previewId, px, pyy, previewW, previewH, Theme.fade(0xFFFFFFFF, f));
			g.disableScissor();
		}
		Ui.border(g, innerX(), py, innerW(), PREVIEW_H, 4, Theme.fade(Theme.BORDER_STRONG, f));
		Component zoomNote = Theme.bold("100% preview");
		int nw = font.width(zoomNote) + 10;
		Ui.rect(g, innerX() + 5, py + 5, nw, 13, 6, Theme.fade(0xB3000000, f));
		Ui.text(g, font, zoomNote, innerX() + 10, py + 8, Theme.fade(0xFFFFFFFF, f));

		String size;
		// While a re-encode is pending, the old size would be stale, so the estimate text is
		// shown.
		if (encodedSize < 0 || encodePending) {
			size = "Estimating size…";
		} else if (originalSize > 0) {
			// Example: 300 KB encoded against 1000 KB original gives -70, and the percentage is
			// shown only when the result is smaller.
			long pct = Math.round((encodedSize - originalSize) * 100.0 / originalSize);
			size = "≈ " + ImageExport.formatSize(encodedSize) + "   ·   original " + ImageExport.formatSize(originalSize)
					+ (pct < 0 ? "   ·   " + pct + "%" : "");
		} else {
			size = "≈ " + ImageExport.formatSize(encodedSize);
		}
		Ui.text(g, font, Theme.text(size), innerX(), py + PREVIEW_H + 7, Theme.fade(Theme.TEXT_DIM, f));

		// Format segmented control.
		segmented(g, formatY(), new String[]{"PNG", "JPG"}, format.ordinal(), mouseX, mouseY, f);

		// Compression slider.
		String label = format.lossy ? "Compression" : "Compression  ·  PNG is lossless";
		// The ends of the slider get names, and between them the JPEG quality comes from the
		// settings record.
		String value = !format.lossy ? "" : compression < 0.02f ? "Original" : compression > 0.98f ? "Smallest" : "Quality " + Math.round(settings().jpegQuality() * 100) + "%";
		Ui.text(g, font, Theme.text(label), innerX(), sliderLabelY(), Theme.fade(Theme.TEXT_DIM, f));
		Ui.text(g, font, Theme.text(value), innerX() + innerW() - font.width(Theme.text(value)), sliderLabelY(), Theme.fade(Theme.TEXT, f));
		boolean hot = format.lossy && (draggingSlider || UiSlider.hit(mouseX, mouseY, innerX(), sliderY(), innerW()));
		// For PNG the slider is drawn at 0 and faded to 35%.
		UiSlider.render(g, innerX(), sliderY(), innerW(), format.lossy ? compression : 0f, hot, f * (format.lossy ? 1 : 0.35f));
		Ui.text(g, font, Theme.text("Original"), innerX(), sliderY() + UiSlider.HEIGHT + 1, Theme.fade(Theme.TEXT_DIM, f * 0.8f));
		Component smallest = Theme.text("Smallest decent");
		Ui.text(g, font, smallest, innerX() + innerW() - font.width(smallest), sliderY() + UiSlider.HEIGHT + 1, Theme.fade(Theme.TEXT_DIM, f * 0.8f));

		// Scale segmented control with exact output dimensions.
		String[] scales = new String[SCALES.length];
		for (int i = 0; i < SCALES.length; i++) {
			// Example: a 1920×1080 image at 0.75 gives "75%  ·  1440×810".
			scales[i] = Math.round(SCALES[i] * 100) + "%  ·  " + Math.round(image.getWidth() * SCALES[i]) + "×" + Math.round(image.getHeight() * SCALES[i]);
		}
		segmented(g, scaleY(), scales, scaleIndex, mouseX, mouseY, f);

		// Actions.
		int by = buttonsY();
		int saveX = x + WIDTH - PAD - saveW();
		int cancelX = saveX - 6 - cancelW();
		boolean saveHover = Ui.inside(mouseX, mouseY, saveX, by, saveW(), 22);
		boolean cancelHover = Ui.inside(mouseX, mouseY, cancelX, by, cancelW(), 22);
		Ui.rect(g, cancelX, by, cancelW(), 22, 4, Theme.fade(cancelHover ? Theme.COMPONENT_HOVER : Theme.COMPONENT, f));
		Ui.border(g, cancelX, by, cancelW(), 22, 4, Theme.fade(Theme.BORDER, f));
		Ui.centeredText(g, font, Theme.bold("Cancel"), cancelX + cancelW() / 2, by + 7, Theme.fade(Theme.TEXT, f));
		Ui.rect(g, saveX, by, saveW(), 22, 4, Theme.fade(saveHover ? Theme.ACCENT_HOVER : Theme.ACCENT, f));
		Ui.icon(g, Icon.SAVE, saveX + 9, by + 6, 10, Theme.fade(Theme.TEXT_ON_ACCENT, f));
		Ui.text(g, font, Theme.bold(saving ? "Choose a file…" : "Save as…"), saveX + 23, by + 7, Theme.fade(Theme.TEXT_ON_ACCENT, f));

		if (saveHover || cancelHover || closeHover || hot || segAt(mouseX, mouseY, formatY(), 2) >= 0 || segAt(mouseX, mouseY, scaleY(), SCALES.length) >= 0) {
			Ui.pointer(g);
		}
	}

	private void segmented(GuiGraphicsExtractor g, int y, String[] labels, int selected, int mouseX, int mouseY, float f) {
		int x = innerX();
		int w = innerW();
		Ui.rect(g, x, y, w, SEG_H, 4, Theme.fade(Theme.COMPONENT, f));
		Ui.border(g, x, y, w, SEG_H, 4, Theme.fade(Theme.BORDER, f));
		int hover = segAt(mouseX, mouseY, y, labels.length);
		for (int i = 0; i < labels.length; i++) {
			// Integer division makes the segments tile the width; with width 276 and 3 labels,
			// segment 1 starts at x + 94 and is 88 wide.
			int sx = x + i * w / labels.length + 2;
			int sw = (i + 1) * w / labels.length - i * w / labels.length - 4;
			if (i == selected) {
				Ui.rect(g, sx, y + 2, sw, SEG_H - 4, 3, Theme.fade(Theme.ACCENT, f));
			} else if (i == hover) {
				Ui.rect(g, sx, y + 2, sw, SEG_H - 4, 3, Theme.fade(Theme.HOVER_TINT, f));
			}
			Component text = Theme.bold(labels[i]);
			Ui.centeredText(g, font, text, sx + sw / 2, y + 6, Theme.fade(i == selected ? Theme.TEXT_ON_ACCENT : Theme.TEXT, f));
		}
	}
}
