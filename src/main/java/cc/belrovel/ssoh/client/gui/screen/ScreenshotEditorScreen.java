package cc.belrovel.ssoh.client.gui.screen;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.capture.CaptureInfo;
import cc.belrovel.ssoh.client.capture.ScreenshotFiles;
import cc.belrovel.ssoh.client.capture.ScreenshotWatcher;
import cc.belrovel.ssoh.client.edit.AnnotationSprite;
import cc.belrovel.ssoh.client.edit.EditState;
import cc.belrovel.ssoh.client.edit.Shapes;
import cc.belrovel.ssoh.client.edit.StickerLibrary;
import cc.belrovel.ssoh.client.edit.TextAnnotation;
import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;
import cc.belrovel.ssoh.client.gui.widget.BlurOptions;
import cc.belrovel.ssoh.client.gui.widget.ColorPicker;
import cc.belrovel.ssoh.client.gui.widget.ConfirmModal;
import cc.belrovel.ssoh.client.gui.widget.ExportModal;
import cc.belrovel.ssoh.client.gui.widget.FilterOptions;
import cc.belrovel.ssoh.client.gui.widget.FontPicker;
import cc.belrovel.ssoh.client.gui.widget.Inspector;
import cc.belrovel.ssoh.client.gui.widget.Modal;
import cc.belrovel.ssoh.client.gui.widget.Popover;
import cc.belrovel.ssoh.client.gui.widget.ShapeOptions;
import cc.belrovel.ssoh.client.gui.widget.StickerPicker;
import cc.belrovel.ssoh.client.gui.widget.TextOptions;
import cc.belrovel.ssoh.client.gui.widget.UiButton;
import cc.belrovel.ssoh.client.gui.widget.UiSlider;
import cc.belrovel.ssoh.client.settings.Settings;
import cc.belrovel.ssoh.client.share.Uploader;
import cc.belrovel.ssoh.client.util.CanvasImage;
import cc.belrovel.ssoh.client.util.ClipboardImage;
import cc.belrovel.ssoh.client.util.FastImages;
import cc.belrovel.ssoh.client.util.ImageEdits;
import cc.belrovel.ssoh.client.util.ImageFilter;
import cc.belrovel.ssoh.client.util.TextDetector;
import cc.belrovel.ssoh.client.util.TextureCache;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** In-app annotation editor over a real pixel canvas (see {@link CanvasImage}). */
public class ScreenshotEditorScreen extends Screen {
	private static final int MARGIN = 10;
	private static final int BAR_H = 26;
	private static final int DOCK_H = 32;
	private static final int DOCK_ITEM = 24;
	/**
	 * The preset sizes are bound to keys 1 to 4 and to the dot buttons; the array length also
	 * sizes the dock.
	 */
	private static final int[] THICKNESS = {2, 5, 10, 18};
	private static final int MIN_THICKNESS = 1;
	private static final int MAX_THICKNESS = 48;
	private static final int SLIDER_W = 86;
	private static final int MAX_UNDO = 20;

	// Hotkeys are key scancodes; keyName is what the tooltip shows.
	private enum Tool {
		/**
		 * With A at 4, V is 25; keyPressed compares against these same values.
		 */
		SELECT(Icon.CURSOR, "Select, move & edit text", 25, "V"),
		PENCIL(Icon.PENCIL, "Pencil", 19, "P"),
		LINE(Icon.LINE, "Line", 15, "L"),
		ARROW(Icon.ARROW, "Arrow", 4, "A"),
		SHAPE(Icon.SHAPES, "Shapes (click again to pick a shape)", 21, "R"),
		TEXT(Icon.TEXT, "Text (click again for options)", 23, "T"),
		STEP(Icon.STEP, "Numbered step", 17, "N"),
		HIGHLIGHT(Icon.HIGHLIGHT, "Highlight (dims the rest)", 11, "H"),
		BLUR(Icon.BLUR, "Blur (click again for options)", 5, "B"),
		CROP(Icon.CROP, "Crop", 6, "C");

		final Icon icon;
		final String label;
		final int key;
		final String keyName;

		Tool(Icon icon, String label, int key, String keyName) {
			this.icon = icon;
			this.label = label;
			this.key = key;
			this.keyName = keyName;
		}
	}

	// Tool-local defaults that survive between edits (and between screenshots).
	private static int lastColor = Theme.PALETTE[2];
	private static Tool lastTool = Tool.PENCIL;
	private static int lastThickness = 5;
	private static BlurOptions.Mode lastBlurMode = BlurOptions.Mode.ALL;
	private static int lastBlurStrength = 12;
	private static TextAnnotation.Style lastTextStyle = TextAnnotation.Style.BOX;
	private static int lastTextSize = 28;
	private static @Nullable String lastFontFamily;
	private static boolean lastFontBold = true;
	private static @Nullable Integer lastTextBackground;
	private static TextAnnotation.Style lastShape = TextAnnotation.Style.RECT;
	private static boolean lastDashed;
	private static TextAnnotation.ArrowHead lastArrowHead = TextAnnotation.ArrowHead.FILLED;
	private static boolean lastOutline;
	private static boolean lastShapeFill;

	private final File file;
	private final @Nullable Screen returnTo;

	private CanvasImage canvas;

	// Layout in screen pixels. Crop replaces the canvas and recomputes these.
	private int canvasX;
	private int canvasY;
	private int canvasW;
	private int canvasH;
	private float canvasScale = 1.0F;

	// Tool state, seeded from the last-used defaults.
	private Tool tool = lastTool;
	private int thickness = lastThickness; // pixels — the in-progress drag uses the same value
	private BlurOptions.Mode blurMode = lastBlurMode;
	private int blurStrength = lastBlurStrength;
	private TextAnnotation.Style textStyle = lastTextStyle;
	private int textSize = lastTextSize;
	private @Nullable String fontFamily = lastFontFamily;
	private boolean fontBold = lastFontBold;
	private @Nullable Integer textBackground = lastTextBackground;
	private boolean backgroundPickerOpen;
	private boolean backgroundPickerJustClosed;
	private int color = lastColor;
	private TextAnnotation.Style shapeStyle = lastShape;
	private boolean shapeFill = lastShapeFill;

	/**
	 * An image plus deep copies of the annotations. The image can be shared with the snapshot
	 * cache and with other states.
	 */
	private record EditorState(BufferedImage image, List<TextAnnotation> annotations) {}

	private final List<EditorState> undoStack = new ArrayList<>();
	private final List<EditorState> redoStack = new ArrayList<>();
	private BufferedImage cachedSnapshot;
	private int cachedSnapshotVersion = -1;

	private boolean dragging;
	private int startImgX;
	private int startImgY;
	private int curImgX;
	private int curImgY;
	private int lastImgX;
	private int lastImgY;
	/**
	 * The state captured at mouse-down. While it is null, endStroke does nothing beyond ending the
	 * drag.
	 */
	private EditorState strokeState;
	private final List<int[]> strokePoints = new ArrayList<>(); // image coords, pencil only

	// Annotation objects, bottom-to-top. They are only flattened into the pixels of
	// the saved PNG, so they stay retypeable, movable and deletable.
	private final List<TextAnnotation> annotations = new ArrayList<>();
	/**
	 * Keyed by identity, so each annotation object gets its own sprite whatever its equals does.
	 */
	private final Map<TextAnnotation, AnnotationSprite> sprites = new IdentityHashMap<>();

	private @Nullable TextAnnotation selected;
	private boolean editingText; // typing into `selected`
	private boolean editDirty; // `selected` changed since the edit began
	private boolean selectAllText; // whole text is selected; next input replaces it
	private int caret; // index into selected.text
	private @Nullable EditorState editStartState; // for one coalesced undo entry
	/**
	 * Set once a coalesced change has pushed its undo step; cleared to start a new step.
	 */
	private boolean propertyChangePushed;

	// Selection drag, in image coordinates (the cursor-to-box-origin offset keeps
	// the grab point under the cursor). RESIZE scales a box by pulling a corner.
	// One coalesced undo record per drag.
	private enum Grab { NONE, MOVE, TAIL, RESIZE, ROTATE, ENDPOINT }

	/**
	 * Kinds 0 to 3 are the box corners; these kinds follow them.
	 */
	private static final int HANDLE_ROTATE = 4;
	private static final int HANDLE_START = 5;
	private static final int HANDLE_END = 6;

	private record Handle(int kind, float x, float y) {}

	private final List<double[]> snapGuides = new ArrayList<>(); // {isVertical, worldCoord}

	private Grab grab = Grab.NONE;
	private int endpointIndex;
	private float @Nullable [] resizeStartPoints;
	private boolean resizeLeft;
	private boolean resizeTop;
	// Highlight dimming overlay, rendered into its own texture.
	private @Nullable DynamicTexture highlightTexture;
	/**
	 * The id includes this instance's identity hash, so two editors don't share the overlay
	 * texture.
	 */
	private final Identifier highlightId = Identifier.fromNamespaceAndPath("screenshoting-overhaul",
			"highlights/" + System.identityHashCode(this));
	private long highlightKey;
	private double resizeAnchorX;
	private double resizeAnchorY;
	private int resizeCorner;
	private int resizeStartSize;
	private int resizeStartW;
	private int resizeStartH;
	private int resizeStartTailDx;
	private int resizeStartTailDy;
	private double grabOffsetX;
	private double grabOffsetY;
	private boolean grabMoved;
	private @Nullable EditorState grabStartState;

	// The open panel and the widget that opened it (so clicking its button toggles
	// it shut instead of close-then-reopen).
	private @Nullable Popover popover;
	private @Nullable AbstractWidget popoverAnchor;

	// Brief toast message.
	private @Nullable String flashText;
	private boolean flashOk;
	private long flashAt;
	private final Anim appear = new Anim(0.0F);
	private @Nullable Modal modal;
	private @Nullable Inspector inspector;

	// Viewport zoom + pan, all in screen pixels. canvasScale is the effective
	// on-screen scale (the fit scale, clamped to 4x, times zoom); canvasX/Y position
	// the canvas inside the viewport (vpX/vpY/vpW/vpH).
	private static final float MAX_ZOOM = 16.0F;

	private float zoom = 1.0F; // 1.0 = "Fit"
	private long zoomChangedAt; // drives the transient zoom badge
	private float panX; // canvas offset from viewport centre, unscaled screen px
	private float panY;
	private boolean panning;
	private boolean spaceDown;
	private int vpX;
	private int vpY;
	private int vpW;
	private int vpH;
	private UiButton zoomOutButton;
	private UiButton zoomInButton;
	private UiButton zoomFitButton;

	// Floating zoom pill, bottom-left beside the dock.
	private int zoomPillX;
	private int zoomPillW;
	private boolean showZoomPill;

	private @Nullable ImageFilter filter;
	private @Nullable BufferedImage filterBase;
	private @Nullable EditorState filterStartState;
	private @Nullable BufferedImage filterPreviewBase;
	private int @Nullable [] filterPreviewPixels;
	private int @Nullable [] filterPreviewScratch;
	/**
	 * Bumped per preview request and on commit; only the newest generation may upload.
	 */
	private final AtomicInteger filterGeneration = new AtomicInteger();
	private final Identifier filterPreviewId = Identifier.fromNamespaceAndPath("screenshoting-overhaul",
			"filter_preview/" + System.identityHashCode(this));
	private boolean filterPreviewReady;
	private @Nullable DynamicTexture filterPreviewTexture;
	private AbstractWidget filtersButton;
	private AbstractWidget stickersButton;

	// IME mirroring of whatever text field currently wants typing (inspector,
	// a picker dialog, or an open popover).
	private boolean textInputOn;

	// Area currently being scanned for text; drawn until the scan finishes.
	private java.awt.@Nullable Rectangle detecting;
	private long detectingSince;

	// Toolbar enable states depend on undo/redo depth, so keep typed handles.
	private UiButton revertButton;

	private UiButton undoButton;
	private UiButton redoButton;

	// Bottom dock. titleW/rightBarX/dockW change with content and are recomputed
	// in buildWidgets so hand-drawn chrome and widgets always share a source.
	private int dockX;
	private int dockY;
	private int dockW;
	private int titleW;
	private int rightBarX;
	private int rightBarSeparatorX;
	private int[] dockSeparators = new int[0];
	// Anchors for the dock's popovers.
	private AbstractWidget colorButton;
	private AbstractWidget blurButton;
	private AbstractWidget shapeButton;
	private AbstractWidget textButton;

	public ScreenshotEditorScreen(File file, @Nullable Screen returnTo) {
		super(Component.literal(file.getName()));
		this.file = file;
		this.returnTo = returnTo;
	}

	@Override
	protected void init() {
		// init can run more than once; the canvas and its objects are loaded only the first time.
		if (canvas == null) {
			try {
				EditState.Loaded saved = EditState.load(file);
				// A saved edit state reopens from the unflattened base, with its objects still
				// editable.
				if (saved != null) {
					canvas = CanvasImage.load(saved.base());
					annotations.addAll(saved.annotations());
					renumberSteps();
				} else {
					canvas = CanvasImage.load(file);
				}
			} catch (IOException e) {
				ScreenShotingOverhaul.LOGGER.warn("Failed to open screenshot {}", file, e);
				// On a load failure the editor never shows and returns to the previous screen.
				minecraft.gui.setScreen(returnTo);
				return;
			}
		}
		if (inspector == null) inspector = new Inspector(font, new InspectorHost());
		layoutCanvas();
		buildWidgets();
	}

	private boolean inspectorVisible() {
		return inspector != null && selected != null && textTool(tool) && modal == null;
	}

	private void placeInspector() {
		int top = BAR_H + MARGIN + 8;
		// The inspector reaches from below the top bar to 8 px above the dock.
		inspector.setBounds(width - MARGIN, top, dockY - 8 - top);
	}

	/**
	 * Opens a colour popover for the selected object, placed beside the inspector
	 * swatch at {@code rightX}/{@code y}.
	 */
	private void openObjectColorPicker(int rightX, int y, boolean background) {
		if (background) {
			// The background picker places itself; its position is overridden just below.
			openBackgroundPicker(0, 0);
		} else {
			ColorPicker p = new ColorPicker(font, color, c -> {
				color = c;
				lastColor = c;
				changeSelected(a -> a.color = c, true);
			}, this::closePopover);
			p.fitHeight(height - 2 * MARGIN);
			popover = p;
			popoverAnchor = null;
			propertyChangePushed = false;
		}
		Popover p = popover;
		int px = rightX - p.width();
		// The popover ends at rightX and is clamped 4 px inside the screen vertically.
		int py = Math.max(4, Math.min(height - p.height() - 4, y - 20));
		p.setPosition(px, py);
	}

	/** What the inspector reads and does, without knowing the screen. */
	private final class InspectorHost implements Inspector.Host {
		@Override
		public @Nullable TextAnnotation selected() { return selected; }

		@Override
		public int layerIndex() { return annotations.indexOf(selected); }

		@Override
		public int layerCount() { return annotations.size(); }

		@Override
		public void reorder(int steps) { reorderSelected(steps); }

		@Override
		public void beginChange() { propertyChangePushed = false; }

		@Override
		public void change(Consumer<TextAnnotation> change, boolean coalesce) {
			changeSelected(change, coalesce);
			TextAnnotation a = selected;
			// Inspector edits feed back into the tool values, so the next new object matches.
			if (a != null && a.isShape()) thickness = a.thickness;
			else if (a != null && !a.isSticker()) textSize = a.size;
			syncTextOptions();
		}

		@Override
		public void editText() {
			TextAnnotation a = selected;
			if (a != null && !editingText) startEditing(a, a.text.length());
		}

		@Override
		public boolean editingText() { return editingText; }

		@Override
		public int caret() { return caret; }

		@Override
		public boolean textSelectedAll() { return selectAllText; }

		@Override
		public void setStyle(TextAnnotation.Style style) { ScreenshotEditorScreen.this.setTextStyle(style); }

		@Override
		public void openFont() {
			finishEditing();
			ScreenshotEditorScreen.this.openFontPicker();
		}

		@Override
		public String fontName() { return fontDisplayName(); }

		@Override
		public void openColor(int rightX, int y, boolean background) {
			if (colorOpen(background)) closePopover();
			else openObjectColorPicker(rightX, y, background);
		}

		@Override
		public boolean colorOpen(boolean background) {
			// A null anchor marks a picker opened from the inspector rather than from the dock's
			// colour button.
			return popover instanceof ColorPicker && popoverAnchor == null && backgroundPickerOpen == background;
		}

		@Override
		public void duplicate() { duplicateSelected(); }

		@Override
		public void delete() { deleteSelected(); }

		@Override
		public void rememberStyle(TextAnnotation a) {
			if (a.isShape()) lastDashed = a.dashed;
			if (a.style == TextAnnotation.Style.ARROW) lastArrowHead = a.arrowHead;
			if (!a.isGraphic()) lastOutline = a.outline;
		}

		@Override
		public void deselect() {
			finishEditing();
			ScreenshotEditorScreen.this.setSelected(null);
		}
	}

	// Top bar / bottom dock controls -----------------------------------------

	private void buildWidgets() {
		clearWidgets();
		int by = 13;
		// Top-left: back (to the gallery when opened from it), beside the name in the title bar.
		addRenderableWidget(new UiButton(font, 13, by, 20, 20, this::cancel)
				.icon(Icon.BACK).variant(UiButton.Variant.GHOST)
				.tooltip(returnTo != null ? "Back to gallery" : "Close"));
		titleW = titleWidth();

		// Top-right actions, right to left: save, cancel, download, upload, save as copy, copy.
		int saveW = 62;
		int cancelW = 52;
		int copyW = 58;
		// The right group is laid out right to left, starting from the save button.
		int rightX = width - MARGIN - 3 - saveW;
		addRenderableWidget(new UiButton(font, rightX, by, saveW, 20, this::save)
				.icon(Icon.CHECK).iconSize(10).label("Save").variant(UiButton.Variant.PRIMARY)
				.tooltip("Save & close  (Ctrl+S)"));
		rightX -= cancelW + 4;
		addRenderableWidget(new UiButton(font, rightX, by, cancelW, 20, this::cancel)
				.label("Cancel").variant(UiButton.Variant.GHOST));

		// Export sits apart from Copy/Upload — it's a different kind of action.
		int downloadW = 20;
		rightX -= downloadW + 4;
		addRenderableWidget(new UiButton(font, rightX, by, downloadW, 20, this::openExport)
				.icon(Icon.SAVE).variant(UiButton.Variant.GHOST)
				.tooltip("Download as PNG / JPG…"));
		// Upload + link sits apart from file export.
		rightX -= 22;
		addRenderableWidget(new UiButton(font, rightX, by, 20, 20, this::upload)
				.icon(Icon.UPLOAD).variant(UiButton.Variant.GHOST)
				.tooltip("Upload & copy link (with your edits)"));
		// Save as a copy lives on the copy/upload side, before the destructive Save.
		rightX -= 22;
		addRenderableWidget(new UiButton(font, rightX, by, 20, 20, this::saveCopy)
				.icon(Icon.DUPLICATE).variant(UiButton.Variant.GHOST)
				.tooltip("Save as a copy, keeping the original  (Ctrl+Shift+S)"));

		rightX -= copyW + 4;
		addRenderableWidget(new UiButton(font, rightX, by, copyW, 20, this::copyToClipboard)
				.icon(Icon.COPY).iconSize(10).label("Copy").variant(UiButton.Variant.SECONDARY)
				.tooltip("Copy image to clipboard  (Ctrl+C with nothing selected)"));

		// Revert + undo/redo form a second group, separated from the copy/upload
		// actions by the island's divider.
		rightBarSeparatorX = rightX - 5;
		rightX -= 20 + 9;
		revertButton = addRenderableWidget(new UiButton(font, rightX, by, 20, 20, this::askRevert)
				.icon(Icon.REVERT).variant(UiButton.Variant.GHOST).tooltip("Revert to original"));
		rightX -= 20 + 2;
		redoButton = addRenderableWidget(new UiButton(font, rightX, by, 20, 20, this::redo)
				.icon(Icon.REDO).variant(UiButton.Variant.GHOST).tooltip("Redo  (Ctrl+Shift+Z)"));
		rightX -= 20 + 2;
		undoButton = addRenderableWidget(new UiButton(font, rightX, by, 20, 20, this::undo)
				.icon(Icon.UNDO).variant(UiButton.Variant.GHOST).tooltip("Undo  (Ctrl+Z)"));
		rightBarX = rightX - 3;

		// Bottom dock: tools / size / colour / stickers / filters. The size slider appears
		// when the dock fits; the preset dots always stay.
		int tools = Tool.values().length;
		int gap = 2;
		int presetsW = THICKNESS.length * (DOCK_ITEM - 4 + gap) - gap; // 4 * 22 - 2 = 86
		int toolsW = tools * (DOCK_ITEM + gap) - gap;                  // 10 * 26 - 2 = 258
		// Island layout: 4 pad | tools | 13 | presets | 13 | slider? | swatch | 2 | stickers | 2 | filters | 4
		int fixedW = 4 + toolsW + 13 + presetsW + 13 + DOCK_ITEM + 2 + DOCK_ITEM + 2 + DOCK_ITEM + 4;
		// Example: the fixed width is 454, so the slider shows at a screen width of 562 or more.
		boolean showSlider = fixedW + (SLIDER_W + 6) <= width - 16;
		dockW = fixedW + (showSlider ? SLIDER_W + 6 : 0);
		dockX = (width - dockW) / 2;
		dockY = height - MARGIN - DOCK_H;
		int x = dockX + 4;
		int iy = dockY + (DOCK_H - DOCK_ITEM) / 2;

		for (Tool t : Tool.values()) {
			UiButton button = new UiButton(font, x, iy, DOCK_ITEM, DOCK_ITEM, () -> onToolPressed(t))
					.icon(t.icon).variant(UiButton.Variant.GHOST)
					.selected(() -> tool == t)
					.tooltip(t.label + "  (" + t.keyName + ")");
			if (t == Tool.BLUR) {
				button.menuMarker(true);
				blurButton = button;
			} else if (t == Tool.SHAPE) {
				button.menuMarker(true);
				shapeButton = button;
			} else if (t == Tool.TEXT) {
				button.menuMarker(true);
				textButton = button;
			}
			addRenderableWidget(button);
			x += DOCK_ITEM + gap;
		}
		// Dividers sit in the gutters *between* groups rather than inside widget rows.
		int sep1 = x - gap + 6;
		x += 13 - gap; // tools -> presets gutter

		// Presets: fixed picks, active one highlighted — the quick sizes plus a fine slider.
		for (int i = 0; i < THICKNESS.length; i++) {
			addRenderableWidget(new ThicknessButton(x, iy, DOCK_ITEM - 4, DOCK_ITEM, i));
			x += (DOCK_ITEM - 4) + gap;
		}
		x -= gap;
		if (showSlider) {
			x += 6;
			addRenderableWidget(new SizeSlider(x, iy, SLIDER_W, DOCK_ITEM));
			x += SLIDER_W;
		}
		int sep2 = x + 6;
		x += 13;

		// Colour trigger — its swatch renders the current colour in place of an icon.
		colorButton = addRenderableWidget(new ColorButton(x, iy, DOCK_ITEM));
		x += DOCK_ITEM + 2;

		// Stickers & emoji.
		stickersButton = addRenderableWidget(new UiButton(font, x, iy, DOCK_ITEM, DOCK_ITEM, this::toggleStickers)
				.icon(Icon.STICKER).variant(UiButton.Variant.GHOST)
				.selected(() -> popover instanceof StickerPicker)
				.tooltip("Stickers & emoji  (S)"));
		x += DOCK_ITEM + 2;

		// Filters trigger, far-right of the dock.
		filtersButton = addRenderableWidget(new UiButton(font, x, iy, DOCK_ITEM, DOCK_ITEM, this::toggleFilters)
				.icon(Icon.FILTER).variant(UiButton.Variant.GHOST)
				.selected(() -> popover instanceof FilterOptions)
				.tooltip("Filters & adjustments"));
		dockSeparators = new int[] { sep1, sep2 };

		// Zoom pill at the dock's left.
		zoomPillW = 128;
		zoomPillX = MARGIN;
		// The zoom pill and its buttons exist only if the pill fits 8 px clear of the dock.
		showZoomPill = zoomPillX + zoomPillW + 8 <= dockX;
		int zy = dockY + 3 + 3;
		if (showZoomPill) {
			int zx = zoomPillX + 3;
			zoomOutButton = addRenderableWidget(new UiButton(font, zx, zy, 20, 20, () -> zoomAt(centerX(), centerY(), zoom / 1.5F))
					.icon(Icon.MINUS).iconSize(10).variant(UiButton.Variant.GHOST).tooltip("Zoom out  (Ctrl+-)"));
			zx += 58;
			zoomInButton = addRenderableWidget(new UiButton(font, zx, zy, 20, 20, () -> zoomAt(centerX(), centerY(), zoom * 1.5F))
					.icon(Icon.PLUS).iconSize(10).variant(UiButton.Variant.GHOST).tooltip("Zoom in  (Ctrl+=, or scroll)"));
			zx += 22;
			zoomFitButton = addRenderableWidget(new UiButton(font, zx, zy, 20, 20, this::zoomToFit)
					.icon(Icon.FIT).iconSize(10).variant(UiButton.Variant.GHOST)
					.tooltip("Fit  (Ctrl+0) · actual size (Ctrl+1) · right-drag or Space-drag to pan"));
			zx += 22;
			addRenderableWidget(new UiButton(font, zx, zy, 20, 20, this::toggleSnapping)
					.icon(Icon.MAGNET).iconSize(10).variant(UiButton.Variant.GHOST)
					.selected(ScreenshotEditorScreen::snapEnabled)
					.tooltip("Snap to edges, centres & other objects  (M · hold Alt to bypass)"));
		}
	}

	/** Filename without its trailing ".png", which reads as noise in the title bar. */
	private String displayName() {
		String name = file.getName();
		// The check ignores case, so ".PNG" is trimmed as well.
		return name.toLowerCase().endsWith(".png") ? name.substring(0, name.length() - 4) : name;
	}

	private String dimensions() {
		return canvas == null ? "" : canvas.width() + " × " + canvas.height();
	}

	/** Whether a tool works with objects — false for the one-shot canvas operations. */
	private static boolean textTool(Tool t) {
		return t != Tool.BLUR && t != Tool.CROP;
	}

	/** Whether a tool drag *draws* something (and so must never move an object). */
	private static boolean drawTool(Tool t) {
		return switch (t) {
			case PENCIL, LINE, ARROW, SHAPE, HIGHLIGHT -> true;
			default -> false;
		};
	}

	// Snapping. The session override wins; the config default applies otherwise.
	// Alt bypasses it for one drag without changing the setting.
	private static @Nullable Boolean snapOverride;

	private static boolean snapEnabled() {
		// snapOverride is static and lasts for the session, across screenshots.
		return snapOverride != null ? snapOverride : Settings.snapping();
	}

	private void toggleSnapping() {
		snapOverride = !snapEnabled();
		flash(snapEnabled() ? "Snapping on" : "Snapping off  (hold Alt to bypass anyway)", true);
	}

	/** What switching to {@code t} does besides: object selection, inspector, menus. */
	private void selectTool(Tool t) {
		tool = t;
		lastTool = t;
		// Blur and crop don't work on objects, so switching to them ends typing and drops the
		// selection.
		if (!textTool(t)) {
			finishEditing();
			setSelected(null);
			if (popover instanceof TextOptions) closePopover();
		}
		if (t != Tool.SHAPE && popover instanceof ShapeOptions) closePopover();
		if (t != Tool.BLUR && popover instanceof BlurOptions) closePopover();
	}

	/**
	 * Tool-strip and hotkey entry. Re-pressing the active segmented tool toggles its
	 * option menu (blur/shape/text); a fresh activation opens it.
	 */
	private void onToolPressed(Tool t) {
		boolean again = t == tool;
		if ((again && t == Tool.BLUR && popover instanceof BlurOptions)
				|| (again && t == Tool.SHAPE && popover instanceof ShapeOptions)
				|| (again && t == Tool.TEXT && popover instanceof TextOptions)) {
			closePopover();
			return;
		}
		selectTool(t);
		if (t == Tool.BLUR) openBlurOptions();
		else if (t == Tool.SHAPE) openShapeOptions();
		else if (t == Tool.TEXT) openTextOptions();
	}

	/** Sets the stroke size; a selected shape follows (with undo), like colour does. */
	private void setThickness(int value) {
		// Clamped to MIN_THICKNESS..MAX_THICKNESS (1..48).
		thickness = Math.max(MIN_THICKNESS, Math.min(MAX_THICKNESS, value));
		lastThickness = thickness;
		TextAnnotation a = selected;
		if (a != null && a.isShape() && a.thickness != thickness) {
			int v = thickness;
			changeSelected(t -> t.thickness = v, true);
		}
	}

	private void layoutCanvas() {
		if (canvas == null) return;
		int top = BAR_H + MARGIN + 12;
		int bottom = height - MARGIN - DOCK_H - 12;
		vpX = MARGIN + 10;
		vpY = top;
		vpW = width - 2 * (MARGIN + 10);
		vpH = Math.max(40, bottom - top);
		float fit = Math.min((float) vpW / canvas.width(), (float) vpH / canvas.height());
		// Small images are never blown up past four times their size at fit.
		fit = Math.min(fit, 4.0F);

		canvasScale = fit * zoom;
		canvasW = Math.round(canvas.width() * canvasScale);
		canvasH = Math.round(canvas.height() * canvasScale);

		// Keep the canvas at least partly on screen while panning.
		float maxPanX = Math.max(0.0F, (canvasW + vpW) / 2.0F - 40.0F);
		float maxPanY = Math.max(0.0F, (canvasH + vpH) / 2.0F - 40.0F);
		// Example: a canvas 800 wide in a 600 viewport may pan up to 660 px either way, which
		// leaves 40 px of the canvas inside the viewport.
		panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
		panY = Math.max(-maxPanY, Math.min(maxPanY, panY));

		canvasX = vpX + (vpW - canvasW) / 2 + Math.round(panX);
		canvasY = vpY + (vpH - canvasH) / 2 + Math.round(panY);
	}

	private double centerX() {
		return vpX + vpW / 2.0;
	}

	private double centerY() {
		return vpY + vpH / 2.0;
	}

	/** Displayed size in real (physical) pixels. */
	private int zoomPercent() {
		// Example: canvasScale 0.5 at GUI scale 2 reads 100%.
		return Math.round(canvasScale * Ui.scale() * 100.0F);
	}

	private String zoomLabel() {
		// The "Fit" prefix shows only at zoom 1 with no pan.
		return zoom <= 1.0F && panX == 0 && panY == 0 ? "Fit · " + zoomPercent() + "%" : zoomPercent() + "%";
	}

	/** Measured rather than estimated, so the title panel fits its text. */
	private int titleWidth() {
		return 29 + font.width(Theme.bold(displayName())) + 8
				+ font.width(Theme.text(dimensions() + "  ·  " + zoomLabel())) + 12;
	}

	/** Zooms to {@code newZoom}, keeping the image point under the cursor fixed. */
	private void zoomAt(double mx, double my, float newZoom) {
		// Zoom 1 is the fit scale, so zooming out never goes below fit; MAX_ZOOM is the ceiling.
		newZoom = Math.max(1.0F, Math.min(MAX_ZOOM, newZoom));
		if (newZoom != zoom) zoomChangedAt = System.currentTimeMillis();
		// The image point under the cursor; after relayout the pan is corrected so that
		// point lands back under the cursor.
		double ix = (mx - canvasX) / canvasScale;
		double iy = (my - canvasY) / canvasScale;
		zoom = newZoom;
		layoutCanvas();
		// The pan is corrected so the image point under the cursor lands back under it. Example:
		// with the cursor 100 px right of canvasX at scale 0.5, the image x is 200. At scale 1
		// that point would sit 200 px right, so the pan moves left by the difference.
		panX += (float) (mx - ix * canvasScale - canvasX);
		panY += (float) (my - iy * canvasScale - canvasY);
		// Coming back to zoom 1 discards the pan, so "Fit" is always centred.
		if (newZoom == 1.0F) {
			panX = 0;
			panY = 0;
		}
		// The second layout applies the corrected pan and clamps it again.
		layoutCanvas();
	}

	private void zoomToActualSize() {
		// canvasScale divided by zoom gives back the fit scale. Example: fit 0.5 at GUI scale 2
		// gives zoom 1, and fit 0.25 gives zoom 2. A result below 1 (a small image already shown
		// at or above actual size) is clamped back to fit by zoomAt.
		float fitScale = canvasScale / zoom;
		// One image pixel per physical screen pixel.
		zoomAt(centerX(), centerY(), 1.0F / (fitScale * Ui.scale()));
		zoomChangedAt = System.currentTimeMillis();
	}

	private void zoomToFit() {
		if (zoom != 1.0F || panX != 0 || panY != 0) zoomChangedAt = System.currentTimeMillis();
		zoom = 1.0F;
		panX = 0;
		panY = 0;
		layoutCanvas();
	}

	private boolean insideViewport(double mx, double my) {
		return Ui.inside(mx, my, vpX, vpY, vpW, vpH);
	}

	private void toggleFilters() {
		if (popover instanceof FilterOptions) {
			closePopover(); // confirming — leaves the applied result on the canvas
			return;
		}
		finishEditing();
		ImageFilter f = new ImageFilter();
		filter = f;
		filterBase = canvas.snapshot();
		// Preview at the size it's actually displayed, not the full image's.
		// Apply still runs at full resolution from filterBase, so nothing is lost.
		int shown = Math.max(canvasW, canvasH) * Ui.scale(); // physical px on screen
		// The preview's longest side is the displayed size in physical pixels, held to 256..1280.
		filterPreviewBase = FastImages.fit(filterBase, Math.max(256, Math.min(1280, shown)));
		int pw = filterPreviewBase.getWidth();
		int ph = filterPreviewBase.getHeight();
		filterPreviewPixels = filterPreviewBase.getRGB(0, 0, pw, ph, null, 0, pw); // cached, immutable
		filterPreviewScratch = new int[filterPreviewPixels.length];
		// The undo state is captured before any preview, so commit can push it.
		filterStartState = captureState();
		filterPreviewReady = false;
		FilterOptions options = new FilterOptions(font, f, this::requestFilterPreview, this::closePopover);
		options.setPosition(filtersButton.getX() + DOCK_ITEM / 2 - 82, dockY - options.height() - MARGIN);
		popover = options;
		popoverAnchor = filtersButton;
	}

	/**
	 * Renders the preview off-thread and swaps it in once ready. Each pass copies
	 * the cached ARGB into a reused scratch buffer before filtering in place, and
	 * only the newest request's result is uploaded; older completions are dropped.
	 */
	private void requestFilterPreview() {
		BufferedImage base = filterPreviewBase;
		int[] source = filterPreviewPixels;
		int[] scratch = filterPreviewScratch;
		if (filter == null || base == null || source == null || scratch == null) return;
		// Each request takes a new generation number. The worker checks it before filtering, after
		// filtering, and again on the client thread, so a slider drag that fires many requests
		// uploads only the newest result. Any NativeImage built for a superseded request is closed
		// rather than uploaded.
		int generation = filterGeneration.incrementAndGet();
		// The filter settings are copied so that later slider moves can't change a pass that is
		// already running.
		ImageFilter f = filter.copy();
		FastImages.PREVIEW_WORKER.execute(() -> {
			if (generation != filterGeneration.get()) return; // a newer request superseded us
			int w = base.getWidth();
			int h = base.getHeight();
			int[] px = scratch;
			// The cached source pixels are never written to; every pass starts from a fresh copy
			// of them in the scratch buffer.
			System.arraycopy(source, 0, px, 0, source.length);
			f.applyInPlace(px);
			if (generation != filterGeneration.get()) return;
			NativeImage image = FastImages.toNative(px, w, h);
			minecraft.execute(() -> {
				// A null filter means commitFilter has already run, so the preview texture must
				// not be registered again.
				if (generation != filterGeneration.get() || filter == null) {
					image.close();
					return;
				}
				DynamicTexture texture = filterPreviewTexture;
				NativeImage current = texture != null ? texture.getPixels() : null;
				// A result of the same size reuses the registered texture. A new size registers a
				// fresh texture under the same id.
				if (current != null && current.getWidth() == image.getWidth() && current.getHeight() == image.getHeight()) {
					texture.setPixels(image);
					texture.upload();
				} else {
					filterPreviewTexture = new DynamicTexture(() -> "ssoh_filter_preview", image);
					minecraft.getTextureManager().register(filterPreviewId, filterPreviewTexture);
				}
				filterPreviewReady = true;
			});
		});
	}

	// Commits the previewed adjustment to the real canvas as one undo step and
	// releases the preview resources. Closing the filter popover always keeps.
	private void commitFilter() {
		if (filter == null) return;
		// Bumping the generation makes every queued or running preview throw its result away.
		filterGeneration.incrementAndGet(); // supersede any in-flight preview
		// An identity filter leaves the canvas and the undo history untouched. Otherwise the
		// full-resolution base, not the downscaled preview, is filtered, and the state from before
		// the filter opened becomes one undo step.
		if (!filter.isIdentity() && filterBase != null) {
			canvas.copyFrom(filter.apply(filterBase));
			if (filterStartState != null) pushUndo(filterStartState);
		}
		if (filterPreviewTexture != null) {
			minecraft.getTextureManager().release(filterPreviewId);
			filterPreviewTexture = null;
		}
		filterPreviewReady = false;
		filter = null;
		filterBase = null;
		filterPreviewBase = null;
		filterPreviewPixels = null;
		filterPreviewScratch = null;
		filterStartState = null;
	}

	@Override
	protected void repositionElements() {
		layoutCanvas();
		buildWidgets();
	}

	// Popovers ----------------------------------------------------------------

	private void closePopover() {
		// Every way of closing the filter popover goes through here, so closing always commits the
		// adjustment.
		if (popover instanceof FilterOptions) commitFilter();
		backgroundPickerOpen = false;
		popover = null;
		popoverAnchor = null;
		propertyChangePushed = false;
	}

	private void openPopover(Popover p, AbstractWidget anchor) {
		p.setPosition(anchor.getX() + anchor.getWidth() / 2 - 82,
				dockY - p.height() - MARGIN);
		popover = p;
		popoverAnchor = anchor;
	}

	private void toggleColorPicker() {
		if (popover instanceof ColorPicker) {
			closePopover();
			return;
		}
		ColorPicker p = new ColorPicker(font, color, c -> {
			color = c;
			lastColor = c;
			changeSelected(a -> a.color = c, true); // a drag in the picker is one undo step
		}, this::closePopover);
		p.fitHeight(dockY - MARGIN - 4);
		openPopover(p, colorButton);
	}

	private void openShapeOptions() {
		if (popover instanceof ShapeOptions) return;
		openPopover(new ShapeOptions(font, shapeStyle, shapeFill, shape -> {
			shapeStyle = shape;
			lastShape = shape;
			// Shape style and fill reach the selection only when it is a box shape.
			if (selected != null && Shapes.isBoxShape(selected.style)) {
				changeSelected(a -> a.style = shape, false);
			}
		}, fill -> {
			shapeFill = fill;
			lastShapeFill = fill;
			if (selected != null && Shapes.isBoxShape(selected.style)) {
				changeSelected(a -> a.fill = fill, false);
			}
		}, this::closePopover), shapeButton);
	}

	private void openBlurOptions() {
		if (popover instanceof BlurOptions) return;
		openPopover(new BlurOptions(font, blurMode,
				blurStrength,
				mode -> {
					blurMode = mode;
					lastBlurMode = mode;
				},
				value -> {
					blurStrength = value;
					lastBlurStrength = value;
				}, this::closePopover), blurButton);
	}

	private void openTextOptions() {
		if (popover instanceof TextOptions) return;
		TextAnnotation.Style style = selected != null ? selected.style : textStyle;
		int size = selected != null ? selected.size : textSize;
		openPopover(new TextOptions(font, style, size,
				this::setTextStyle,
				value -> {
					textSize = value;
					lastTextSize = value;
					changeSelected(a -> a.size = value, true);
				}, this::fontDisplayName, this::openFontPicker,
				this::currentBackground, this::autoBackground,
				() -> openBackgroundPicker(textButton.getX() + textButton.getWidth() / 2, dockY - MARGIN),
				this::closePopover), textButton);
	}

	/** {@code null} is the automatic (contrast) background. */
	private @Nullable Integer currentBackground() {
		return selected != null ? selected.background : textBackground;
	}

	private int autoBackground() {
		// A throwaway BOX object works out the automatic background for the current colour.
		TextAnnotation probe = new TextAnnotation(0, 0,
				selected != null ? selected.color : color, 10, TextAnnotation.Style.BOX);
		return probe.autoBackground();
	}

	/** Opens the colour popover for a text background, above {@code bottomY} (or below if there's no room). */
	private void openBackgroundPicker(int centerX, int bottomY) {
		Integer current = currentBackground();
		ColorPicker p = new ColorPicker(font, "Background",
				current != null ? current : autoBackground(),
				c -> {
					textBackground = c;
					lastTextBackground = c;
					changeSelected(a -> {
						a.background = c;
						// A background set on PLAIN text switches it to BOX, so the background can
						// show.
						if (a.style == TextAnnotation.Style.PLAIN) a.setStyle(TextAnnotation.Style.BOX);
					}, true);
				}, this::closePopover)
				.withAuto(() -> {
					textBackground = null;
					lastTextBackground = null;
					changeSelected(a -> a.background = null, false);
				}, () -> currentBackground() == null);
		p.fitHeight(height - 2 * MARGIN);
		int top = bottomY - p.height() - 8;
		// The picker goes 8 px above bottomY, or 30 px below it when that would leave less than 4
		// px at the top.
		p.setPosition(centerX - 82, top < 4 ? bottomY + 30 : top);
		popover = p;
		popoverAnchor = null; // hand-placed
		propertyChangePushed = false;
		backgroundPickerOpen = true;
	}

	private String fontDisplayName() {
		String family = selected != null ? selected.fontFamily : fontFamily;
		return family == null ? "Poppins" : family;
	}

	private void openFontPicker() {
		String family = selected != null ? selected.fontFamily : fontFamily;
		boolean bold = selected != null ? selected.bold : fontBold;
		modal = new FontPicker(font, family, bold, choice -> {
			fontFamily = choice.family();
			fontBold = choice.bold();
			lastFontFamily = choice.family();
			lastFontBold = choice.bold();
			changeSelected(a -> {
				a.fontFamily = choice.family();
				a.bold = choice.bold();
			}, false);
		}, () -> modal = null);
		updateTextInput();
	}

	private void setTextStyle(TextAnnotation.Style style) {
		textStyle = style;
		lastTextStyle = style;
		changeSelected(a -> a.setStyle(style), false);
		syncTextOptions();
	}

	/** Reflects the shown style in the (possibly open) popover without reopening it. */
	private void syncTextOptions() {
		if (popover instanceof TextOptions options) {
			if (selected != null) options.sync(selected.style, selected.size);
			else options.sync(textStyle, textSize);
		}
	}

	// Copy / export / undo / close ---------------------------------------------

	/** Puts the flattened edit on the clipboard without closing the editor. */
	private void copyToClipboard() {
		finishEditing();
		// Copying is asynchronous; the toast reports the outcome.
		ClipboardImage.copy(flattened())
				.thenAccept(ok -> flash(ok ? "Copied to clipboard" : "Couldn't copy image", ok));
	}

	private void openExport() {
		finishEditing();
		// Messages starting with "Couldn't" are shown as failures.
		modal = new ExportModal(font, flattened(), file, displayName(),
				message -> flash(message, !message.startsWith("Couldn't")),
				() -> modal = null);
	}

	private void flash(String text, boolean ok) {
		flashText = text;
		flashOk = ok;
		flashAt = System.currentTimeMillis();
	}

	private BufferedImage imageSnapshot() {
		// Snapshots are cached by canvas version. Back-to-back captures with no pixel change share
		// one image, so undo states must treat their image as read-only.
		if (cachedSnapshot == null || cachedSnapshotVersion != canvas.version()) {
			cachedSnapshot = canvas.snapshot();
			cachedSnapshotVersion = canvas.version();
		}
		return cachedSnapshot;
	}

	private EditorState captureState() {
		List<TextAnnotation> copies = new ArrayList<>(annotations.size());
		for (TextAnnotation a : annotations) copies.add(a.copy());
		return new EditorState(imageSnapshot(), copies);
	}

	private void applyState(EditorState state) {
		editingText = false;
		editStartState = null;
		canvas.restore(state.image());
		// The restored image becomes the cache for the canvas's new version, so the next capture
		// doesn't take another snapshot.
		cachedSnapshot = state.image();
		cachedSnapshotVersion = canvas.version();
		// Sprites are keyed by identity, and the restored annotations are fresh copies. Old
		// sprites would otherwise stay open with no key left to reach them.
		sprites.values().forEach(AnnotationSprite::close);
		sprites.clear();
		annotations.clear();
		for (TextAnnotation a : state.annotations()) annotations.add(a.copy());
		setSelected(null);
		renumberSteps();
		afterCanvasSizeChange();
	}

	private void pushUndo(EditorState state) {
		// Beyond MAX_UNDO the oldest state is dropped. Any new action empties redo.
		undoStack.add(state);
		while (undoStack.size() > MAX_UNDO) undoStack.remove(0);
		redoStack.clear();
	}

	private void undo() {
		finishEditing();
		if (undoStack.isEmpty()) return;
		// The current state moves onto the redo stack so this step can be walked forward again.
		redoStack.add(captureState());
		applyState(undoStack.remove(undoStack.size() - 1));
	}

	private void redo() {
		finishEditing();
		if (redoStack.isEmpty()) return;
		// This adds to the undo stack directly rather than through pushUndo, which would clear the
		// remaining redo entries.
		undoStack.add(captureState());
		applyState(redoStack.remove(redoStack.size() - 1));
	}

	private void afterCanvasSizeChange() {
		layoutCanvas();
		buildWidgets();
	}

	private BufferedImage flattened() {
		BufferedImage out = canvas.snapshot();
		Graphics2D g = out.createGraphics();
		// The dimming overlay goes down before any object paints.
		TextAnnotation.paintHighlights(g, annotations, out.getWidth(), out.getHeight());
		for (TextAnnotation a : annotations) a.paint(g);
		g.dispose();
		return out;
	}

	// Outcome actions ---------------------------------------------------------

	private void save() {
		finishEditing();
		try {
			// The original is backed up before it is overwritten; revert restores from that
			// backup.
			ScreenshotFiles.backupOriginal(file);
			// Capture info is read before the PNG is rewritten and written back after it.
			Map<String, String> info = CaptureInfo.read(file);
			// The watcher is told to ignore this file before the write happens.
			ScreenshotWatcher.ignore(file);
			ImageIO.write(flattened(), "png", file);
			if (info != null) CaptureInfo.write(file, info);
			EditState.save(file, canvas.image(), annotations); // keep editing on the next reopen
			TextureCache.invalidate(file);
		} catch (IOException e) {
			ScreenShotingOverhaul.LOGGER.warn("Failed to save edited screenshot {}", file, e);
			flash("Couldn't save the screenshot", false);
			return;
		}
		closeAndReturn();
	}

	private void upload() {
		finishEditing();
		BufferedImage image = flattened();
		String name = displayName() + ".png";
		// PNG encoding runs off the client thread, and its result returns through
		// minecraft.execute.
		CompletableFuture.supplyAsync(() -> {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "png", out);
				return out.toByteArray();
			} catch (IOException e) {
				// null tells the next stage that encoding failed.
				return null;
			}
		}).thenAccept(bytes -> minecraft.execute(() -> {
			if (bytes == null) {
				flash("Couldn't encode the image", false);
			} else {
				Uploader.uploadAndCopy(bytes, name,
						message -> flash(message, !(message.startsWith("Upload failed") || message.contains("OneConfig"))));
			}
		}));
	}

	/** Saves the edit beside the original instead of over it. */
	private void saveCopy() {
		finishEditing();
		try {
			File dir = file.getParentFile();
			File target = new File(dir, displayName() + " edit.png");
			// Example: if "shot edit.png" exists, "shot edit 2.png", "shot edit 3.png" and so on
			// are tried in turn.
			for (int i = 2; target.exists(); i++) target = new File(dir, displayName() + " edit " + i + ".png");
			Map<String, String> info = CaptureInfo.read(file);
			ScreenshotWatcher.ignore(target);
			ImageIO.write(flattened(), "png", target);
			if (info != null) CaptureInfo.write(target, info);
			EditState.save(target, canvas.image(), annotations);
			flash("Saved copy as " + target.getName(), true);
		} catch (IOException e) {
			ScreenShotingOverhaul.LOGGER.warn("Failed to save a copy of {}", file, e);
			flash("Couldn't save a copy", false);
		}
	}

	/**
	 * Restores the capture and forgets every edit, saved ones included. Spelled out
	 * in the prompt because it deletes work that's already on disk, not just undo
	 * history.
	 */
	private void askRevert() {
		finishEditing();
		modal = new ConfirmModal(font, "Revert to original?",
				"This restores the screenshot exactly as it was captured and permanently deletes "
						+ "every edit, including ones you already saved. This can't be undone.",
				"Revert", this::revertToOriginal, () -> modal = null);
	}

	private void revertToOriginal() {
		modal = null;
		try {
			if (ScreenshotFiles.hasOriginal(file)) {
				ScreenshotWatcher.ignore(file);
				ScreenshotFiles.restoreOriginal(file);
				TextureCache.invalidate(file);
			}
			// The edit state is deleted even when there is no backup, so objects saved in earlier
			// sessions are dropped too.
			ScreenshotFiles.deleteEditState(file);
			// The new canvas is loaded before the old one closes, so a failed load leaves the
			// current canvas in use.
			CanvasImage fresh = CanvasImage.load(file);
			canvas.close();
			canvas = fresh;
		} catch (IOException e) {
			ScreenShotingOverhaul.LOGGER.warn("Failed to revert screenshot {}", file, e);
			flash("Couldn't revert", false);
			return;
		}
		sprites.values().forEach(AnnotationSprite::close);
		sprites.clear();
		annotations.clear();
		undoStack.clear();
		redoStack.clear();
		cachedSnapshot = null;
		editingText = false;
		setSelected(null);
		afterCanvasSizeChange();
		flash("Reverted to original", true);
	}

	private void cancel() {
		closeAndReturn();
	}

	/** Always returns to where the editor was opened from, gallery included. */
	private void closeAndReturn() {
		if (canvas != null) canvas.close();
		sprites.values().forEach(AnnotationSprite::close);
		sprites.clear();
		if (highlightTexture != null) {
			minecraft.getTextureManager().release(highlightId);
			highlightTexture = null;
		}
		minecraft.gui.setScreen(returnTo);
	}

	@Override
	public void onClose() {
		closeAndReturn();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	// IME lifecycle -----------------------------------------------------------

	/** Whether any on-screen field currently wants the system text input. */
	private boolean wantsTextInput() {
		// An open modal decides alone; fields behind it don't count.
		if (modal != null) return modal.wantsTextInput();
		return editingText || (popover != null && popover.wantsTextInput())
				|| (inspector != null && inspector.isTyping());
	}

	/**
	 * Starts or stops the system text input when the wanted state changes.
	 * {@link #isInputCaptured} only reroutes key/char delivery to us; the IME
	 * itself still needs the explicit start/stop below.
	 */
	private void updateTextInput() {
		boolean wanted = wantsTextInput();
		if (wanted != textInputOn) {
			textInputOn = wanted;
			if (wanted) minecraft.textInputManager().startTextInput(this);
			else minecraft.textInputManager().stopTextInput(this);
		}
	}

	@Override
	public boolean isInputCaptured() {
		return wantsTextInput() || super.isInputCaptured();
	}

	/** See {@link #updateTextInput}. */
	@Override
	public void removed() {
		if (textInputOn) {
			textInputOn = false;
			minecraft.textInputManager().stopTextInput(this);
		}
		super.removed();
	}

	// Coordinate mapping ------------------------------------------------------

	private boolean insideCanvas(double mx, double my) {
		return canvas != null && Ui.inside(mx, my, canvasX, canvasY, canvasW, canvasH) && insideViewport(mx, my);
	}

	private int toImgX(double mx) {
		// The result is clamped to the last pixel, so a drag that leaves the canvas still lands on
		// an edge pixel. toImgXf is unclamped for hit tests and for handles that can lie outside
		// the image.
		return Math.max(0, Math.min(canvas.width() - 1, (int) ((mx - canvasX) / canvasScale)));
	}

	private int toImgY(double my) {
		return Math.max(0, Math.min(canvas.height() - 1, (int) ((my - canvasY) / canvasScale)));
	}

	private double toImgXf(double mx) {
		return (mx - canvasX) / canvasScale;
	}

	private double toImgYf(double my) {
		return (my - canvasY) / canvasScale;
	}

	private float toScreenX(float imgX) {
		return canvasX + imgX * canvasScale;
	}

	private float toScreenY(float imgY) {
		return canvasY + imgY * canvasScale;
	}

	private float toScreenX(int imgX) {
		return canvasX + imgX * canvasScale;
	}

	private float toScreenY(int imgY) {
		return canvasY + imgY * canvasScale;
	}

	// Annotation selection -----------------------------------------------------

	private int thicknessPx() {
		return thickness;
	}

	private boolean translucent() {
		return (color >>> 24) < 255;
	}

	/** Selects an object (or clears) and mirrors its look into the tool controls. */
	private void setSelected(@Nullable TextAnnotation a) {
		// Leaving a selection first commits any half-typed inspector field to the old object.
		if (a != selected && inspector != null) inspector.commit();
		if (a != selected) propertyChangePushed = false;
		selected = a;
		// Shapes mirror colour and stroke, text mirrors its typography, and stickers leave the
		// tool values alone.
		if (a != null && a.isShape()) {
			color = a.color;
			thickness = a.thickness;
			if (Shapes.isBoxShape(a.style)) {
				shapeStyle = a.style;
				shapeFill = a.fill;
				if (popover instanceof ShapeOptions options) options.sync(a.style, a.fill);
			}
		} else if (a != null && !a.isSticker()) {
			color = a.color;
			textStyle = a.style;
			textSize = a.size;
			fontFamily = a.fontFamily;
			fontBold = a.bold;
			textBackground = a.background;
		}
		syncTextOptions();
	}

	/**
	 * Applies a property change to the selection. While typing, it joins the edit's
	 * undo step; otherwise it snapshots first. {@code coalesce} merges a run of
	 * changes (a slider or picker drag) into one undo step.
	 */
	private void changeSelected(Consumer<TextAnnotation> change, boolean coalesce) {
		TextAnnotation a = selected;
		if (a == null) return;
		if (editingText) {
			editDirty = true;
		} else if (!coalesce || !propertyChangePushed) {
			// While typing, the snapshot taken when the edit began covers this change, and
			// finishEditing pushes it once. A non-coalesced change always pushes and clears the
			// flag, so the next coalesced run starts its own step. A coalesced change pushes only
			// on the first call after the flag was cleared (by beginChange, opening or closing a
			// popover, or a selection change).
			pushUndo(captureState());
			propertyChangePushed = coalesce;
		}
		change.accept(a);
		a.touch();
	}

	/** The topmost object under an image point; highlights are translucent, so they sit under solids on ties. */
	private @Nullable TextAnnotation annotationAt(double ix, double iy) {
		for (int pass = 0; pass < 2; pass++) { // solids first (pass 0), highlights underneath
			for (int i = annotations.size() - 1; i >= 0; i--) {
				TextAnnotation a = annotations.get(i);
				// Pass 0 only considers solids and pass 1 only highlights, so a solid anywhere in
				// the stack wins over a highlight drawn above it.
				if ((a.style == TextAnnotation.Style.HIGHLIGHT) == (pass == 1) && a.contains(ix, iy)) return a;
			}
		}
		return null;
	}

	/** Moves the selected object up/down the stack; a big value puts it at the front/back. */
	private void reorderSelected(int steps) {
		TextAnnotation a = selected;
		if (a == null) return;
		int from = annotations.indexOf(a);
		int last = annotations.size() - 1;
		// Integer.MAX_VALUE and MIN_VALUE are sentinels meaning front and back. Any other value
		// moves that many places, clamped to the ends of the list.
		int to = steps == Integer.MAX_VALUE ? last
				: steps == Integer.MIN_VALUE ? 0 : Math.max(0, Math.min(last, from + steps));
		// A selection that is not in the list (from < 0) also ends up here and only shows a toast.
		if (from < 0 || to == from) {
			flash(to == last ? "Already in front" : "Already at the back", true);
			return;
		}
		finishEditing();
		pushUndo(captureState());
		annotations.remove(from);
		annotations.add(to, a);
		flash(to == last ? "Brought to front" : to == 0 ? "Sent to back"
				: steps > 0 ? "Brought forward" : "Sent backward", true);
	}

	// In-app object clipboard shared across all editor screens.
	private static final List<TextAnnotation> objectClipboard = new ArrayList<>();
	private int pasteCount;

	/**
	 * Stores the selected object for pasting; optionally removes it (cut).
	 */
	private void copySelectedObject(boolean cut) {
		TextAnnotation a = selected;
		if (a == null) return;
		finishEditing();
		// finishEditing may have removed the selection, as blank text.
		if (!annotations.contains(a)) return;
		objectClipboard.clear();
		objectClipboard.add(a.copy());
		pasteCount = 0;
		if (cut) {
			deleteSelected();
			flash("Cut  ·  Ctrl+V to paste (works in other screenshots too)", true);
		} else flash("Object copied  ·  Ctrl+V to paste (works in other screenshots too)", true);
	}

	/** Pastes the shared object clipboard, each paste landing one step further in. */
	private void pasteObjects() {
		if (objectClipboard.isEmpty()) return;
		finishEditing();
		pushUndo(captureState());
		pasteCount++;
		TextAnnotation last = null;
		for (TextAnnotation source : objectClipboard) {
			TextAnnotation c = source.duplicate();
			Rectangle b = c.box();
			// Original spot if it still fits this canvas, else centred in it.
			boolean fits = b.x >= 0 && b.y >= 0
					&& b.x + b.width <= canvas.width() && b.y + b.height <= canvas.height();
			if (!fits) {
				c.x = (canvas.width() - b.width) / 2;
				c.y = (canvas.height() - b.height) / 2;
			}
			int offset = 16 * pasteCount; // one step further in per paste
			// Example: the third paste of a 100×50 object that fits at (10, 10) lands at (58, 58).
			// The clamp keeps it on the canvas, and an object larger than the canvas is pinned to
			// 0.
			c.x = Math.max(0, Math.min(canvas.width() - Math.min(b.width, canvas.width()), c.x + offset));
			c.y = Math.max(0, Math.min(canvas.height() - Math.min(b.height, canvas.height()), c.y + offset));
			c.touch();
			annotations.add(c);
			last = c;
		}
		renumberSteps();
		// Pasting while blur or crop is active switches to Select, so the pasted object stays
		// selected.
		if (!textTool(tool)) selectTool(Tool.SELECT);
		setSelected(last);
	}

	/** Duplicates the selected object (Ctrl+D), offset slightly so it's visible. */
	private void duplicateSelected() {
		TextAnnotation a = selected;
		if (a == null) return;
		finishEditing();
		pushUndo(captureState());
		TextAnnotation c = a.duplicate();
		c.x += 16;
		c.y += 16;
		c.touch();
		annotations.add(c);
		if (c.isStep()) renumberSteps();
		setSelected(c);
	}

	/** Starts a new text object with a visible caret at the drop point. */
	private void createTextAt(double ix, double iy) {
		finishEditing();
		EditorState before = captureState();
		TextAnnotation a = new TextAnnotation(0, 0, color, textSize, TextAnnotation.Style.PLAIN);
		// Start the text *at* the click: plain text sits at its box origin, while boxed
		// styles are shifted back by their padding so the text itself lands there.
		TextAnnotation.Layout l = a.layout();
		// Boxed styles are shifted by 0.55 × size horizontally and 0.3 × size vertically. At size
		// 28, the box starts 15 px left of the click and 8 px above it.
		a.x = (int) Math.round(ix) - (textStyle == TextAnnotation.Style.PLAIN ? 0 : Math.round(textSize * 0.55F));
		// Half a line height up puts the first line's middle on the click; the layout was measured
		// while the object was still PLAIN at textSize.
		a.y = (int) Math.round(iy - l.lineH() / 2.0F)
				- (textStyle == TextAnnotation.Style.PLAIN ? 0 : Math.round(textSize * 0.3F));
		a.fontFamily = fontFamily; // styled as last chosen
		a.outline = lastOutline;
		a.bold = fontBold;
		a.background = textBackground;
		a.setStyle(textStyle);
		annotations.add(a);
		setSelected(a);
		editingText = true;
		editDirty = false;
		selectAllText = false;
		caret = 0;
		// This is the state from before the object was added. If the text stays blank,
		// finishEditing removes the object, and since nothing was typed, no undo step is recorded.
		editStartState = before;
		updateTextInput();
	}

	/** Keeps the displayed sequence in drop order after undo/redo/reorders. */
	private void renumberSteps() {
		List<TextAnnotation> steps = new ArrayList<>();
		for (TextAnnotation a : annotations) if (a.isStep()) steps.add(a);
		// Numbering follows order(), not stacking position, so reordering layers never renumbers
		// steps. Deleting one of three steps leaves 1 and 2.
		steps.sort(Comparator.comparingLong(TextAnnotation::order));
		for (int i = 0; i < steps.size(); i++) {
			String number = String.valueOf(i + 1);
			// Only steps whose number actually changes are touched.
			if (!number.equals(steps.get(i).text)) {
				steps.get(i).text = number;
				steps.get(i).touch();
			}
		}
	}

	// Stickers & emoji --------------------------------------------------------

	private void toggleStickers() {
		if (popover instanceof StickerPicker) {
			closePopover();
			return;
		}
		finishEditing();
		StickerPicker picker = new StickerPicker(font, this::placeSticker, this::closePopover);
		picker.fitHeight(dockY - MARGIN - 6);
		picker.setPosition(stickersButton.getX() + DOCK_ITEM / 2 - picker.width() / 2,
				dockY - picker.height() - MARGIN);
		popover = picker;
		popoverAnchor = stickersButton;
	}

	private void placeSticker(String id) {
		if (StickerLibrary.image(id) == null) {
			flash("Couldn't load that sticker", false);
			return;
		}
		finishEditing();
		pushUndo(captureState());
		// A sticker is 14% of the shorter canvas side, at least 24; a 1920×1080 canvas gives 151.
		int size = Math.max(24, Math.round(Math.min(canvas.width(), canvas.height()) * 0.14F));
		TextAnnotation a = new TextAnnotation(0, 0, -1, size, TextAnnotation.Style.STICKER);
		a.sticker = id;
		// Each new sticker lands 0 to 4 steps of 15% of its size down and to the right, cycling
		// with the object count, so repeated picks don't stack exactly.
		double cx = toImgXf(centerX()) + (annotations.size() % 5) * size * 0.15;
		double cy = toImgYf(centerY()) + (annotations.size() % 5) * size * 0.15;
		a.x = (int) Math.round(cx - size / 2.0);
		a.y = (int) Math.round(cy - size / 2.0);
		annotations.add(a);
		if (!textTool(tool)) {
			tool = Tool.SELECT;
			lastTool = Tool.SELECT;
		}
		setSelected(a);
	}

	/** Drops a numbered callout at the clicked image point and keeps the sequence ordered. */
	private void placeStep(double ix, double iy) {
		finishEditing();
		pushUndo(captureState());
		// Steps are always fully opaque, whatever the current alpha.
		TextAnnotation a = new TextAnnotation(0, 0, color | 0xFF000000, textSize, TextAnnotation.Style.STEP);
		// The circle centres on the click, with boxW as its diameter.
		int d = a.layout().boxW();
		a.x = (int) Math.round(ix) - d / 2;
		a.y = (int) Math.round(iy) - d / 2;
		annotations.add(a);
		renumberSteps();
		setSelected(a);
	}

	private void startEditing(TextAnnotation a, int caretIndex) {
		// Graphics have no text, so they are selected instead.
		if (a.isGraphic()) {
			finishEditing();
			setSelected(a);
			return;
		}
		// A click into the object already being typed only moves the caret.
		if (editingText && selected == a) {
			caret = caretIndex;
			selectAllText = false;
			return;
		}
		finishEditing();
		setSelected(a);
		editStartState = captureState();
		editingText = true;
		editDirty = false;
		selectAllText = false;
		caret = Math.max(0, Math.min(caretIndex, a.text.length()));
		updateTextInput(); // same frame as the flag flipping — no one-frame window for stray CharacterEvents before the screen polls wantsTextInput
	}

	private void finishEditing() {
		if (!editingText) return;
		editingText = false;
		selectAllText = false;
		TextAnnotation a = selected;
		if (a != null && a.text.isBlank()) { // typed nothing, or typed over to nothing
			removeAnnotation(a);
			setSelected(null);
		}
		// The pre-edit state is pushed after any blank removal, so undo returns exactly to what
		// existed before typing began. A new text box that was never typed in leaves no undo
		// entry.
		if (editDirty && editStartState != null) pushUndo(editStartState);
		editStartState = null;
		editDirty = false;
	}

	private void removeAnnotation(TextAnnotation a) {
		annotations.remove(a);
		if (a.isStep()) renumberSteps();
		AnnotationSprite sprite = sprites.remove(a);
		if (sprite != null) sprite.close();
	}

	/** Deletes the selection — the text being edited or the selected object. */
	private void deleteSelected() {
		TextAnnotation a = selected;
		if (a == null) return;
		if (editingText) {
			editingText = false;
			editDirty = false; // the delete's own snapshot covers any pre-existing state
			// Without an edit-start snapshot, a fresh capture is taken instead.
			pushUndo(editStartState != null ? editStartState : captureState());
			editStartState = null;
		} else {
			pushUndo(captureState());
		}
		removeAnnotation(a);
		setSelected(null);
	}

	private void insertText(String value) {
		TextAnnotation a = selected;
		if (a == null) return;
		if (selectAllText) {
			a.text = "";
			caret = 0;
			selectAllText = false;
		}
		// The caret is clamped so an out-of-range value can't make substring throw.
		caret = Math.max(0, Math.min(caret, a.text.length()));
		a.text = a.text.substring(0, caret) + value + a.text.substring(caret);
		caret += value.length();
		editDirty = true;
		a.touch();
	}

	private boolean editingKey(KeyEvent event) {
		TextAnnotation a = selected;
		if (a == null) {
			editingText = false;
			return false;
		}
		boolean mod = (event.modifiers() & 0xCC0) != 0; // Ctrl or Cmd
		int key = event.key();
		// Plain Enter ends editing, while Shift+Enter falls to the next branch and inserts a
		// newline. Key values are the same codes the Tool hotkeys use (A is 4).
		if (event.isEscape() || (event.isConfirmation() && !event.hasShiftDown())) {
			finishEditing();
		} else if (event.isConfirmation()) {
			insertText("\n"); // Shift+Enter
		} else if (mod && key == 4) { // A
			selectAllText = true;
		} else if (event.isPaste()) {
			insertText(minecraft.keyboardHandler.getClipboard().replace("\r", ""));
		} else if (mod && key == 29) { // Z
			finishEditing();
			if (event.hasShiftDown()) redo();
			else undo();
		} else if (key == 42) { // Backspace
			if (selectAllText) insertText("");
			else if (caret > 0) {
				a.text = a.text.substring(0, caret - 1) + a.text.substring(caret);
				caret--;
				editDirty = true;
				a.touch();
			}
		} else if (key == 76) { // Delete
			if (selectAllText) insertText("");
			else if (caret < a.text.length()) {
				a.text = a.text.substring(0, caret) + a.text.substring(caret + 1);
				editDirty = true;
				a.touch();
			}
		} else if (event.isLeft()) {
			caret = selectAllText ? 0 : Math.max(0, caret - 1);
			selectAllText = false;
		} else if (event.isRight()) {
			caret = selectAllText ? a.text.length() : Math.min(a.text.length(), caret + 1);
			selectAllText = false;
		} else if (key == 74) { // Home
			// Example: in "ab\ncd" with the caret at 4, searching from index 3 finds the newline
			// at 2, so Home moves to 3. Searching from caret − 1 keeps a caret that is already at
			// a line start in place.
			caret = a.text.lastIndexOf('\n', Math.max(0, caret - 1)) + 1;
			selectAllText = false;
		} else if (key == 77) { // End
			// End stops just before the next newline, or at the end of the text.
			int nl = a.text.indexOf('\n', caret);
			caret = nl < 0 ? a.text.length() : nl;
			selectAllText = false;
		}
		return true;
	}

	/** Keys acting on the selection: Delete/Backspace, Enter to edit, Escape to deselect, arrows to nudge. */
	private boolean selectionKey(KeyEvent event) {
		TextAnnotation a = selected;
		if (a == null) return false;
		int key = event.key();
		if (key == 76 || key == 42) { // Delete, Backspace
			deleteSelected();
			return true;
		}
		if (event.isConfirmation()) {
			startEditing(a, a.text.length());
			return true;
		} else if (event.isEscape()) {
			setSelected(null);
			return true;
		}
		// Arrows nudge by 1 image pixel, or 10 with Shift. Each press is its own undo step.
		int step = event.hasShiftDown() ? 10 : 1;
		int dx = event.isLeft() ? -step : event.isRight() ? step : 0;
		int dy = event.isUp() ? -step : event.isDown() ? step : 0;
		if (dx == 0 && dy == 0) return false;
		changeSelected(t -> {
			t.x += dx;
			t.y += dy;
		}, false);
		return true;
	}

	// Input -------------------------------------------------------------------

	/**
	 * Selection-bar icons, indexed by button: three text styles, background colour,
	 * font, edit, delete, bring to front, send to back.
	 */
	private static final Icon[] BAR_ICONS = {
			Icon.TEXT, Icon.TEXT_BOX, Icon.BUBBLE, Icon.PALETTE, Icon.FONT,
			Icon.PENCIL, Icon.TRASH, Icon.LAYER_UP, Icon.LAYER_DOWN
	};
	private static final String[] BAR_TIPS = {
			"Plain text", "Text on a background", "Speech bubble",
			"Background colour", "Change font",
			"Edit text  (Enter)", "Delete  (Del)",
			"Bring to front  (Ctrl+Shift+])", "Send to back  (Ctrl+Shift+[)"
	};
	/** Selection-bar button size. */
	private static final int BAR_BTN = 20;

	/** Corners of an object's box (padded), mapped to world through its rotation. */
	private static double[][] worldCorners(TextAnnotation a, double pad) {
		Rectangle b = a.box();
		double[][] local = {{b.x - pad, b.y - pad}, {b.x + b.width + pad, b.y - pad},
				{b.x - pad, b.y + b.height + pad}, {b.x + b.width + pad, b.y + b.height + pad}};
		double[][] out = new double[4][];
		for (int i = 0; i < 4; i++) out[i] = a.toWorld(local[i][0], local[i][1]);
		return out;
	}

	/** World-space bounding box {@code {minX, minY, maxX, maxY}} of a (possibly rotated) object. */
	private static double[] worldBounds(TextAnnotation a) {
		// Starting at the extremes lets the first corner set every bound.
		double[] r = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (double[] c : worldCorners(a, 0)) {
			r[0] = Math.min(r[0], c[0]);
			r[1] = Math.min(r[1], c[1]);
			r[2] = Math.max(r[2], c[0]);
			r[3] = Math.max(r[3], c[1]);
		}
		return r;
	}

	/** Screen-space bounding box {@code {left, top, width, height}} of the selection. */
	private int[] selectedScreenBox() {
		double[] b = worldBounds(selected);
		int x0 = Math.round(toScreenX((float) b[0]));
		int y0 = Math.round(toScreenY((float) b[1]));
		int x1 = Math.round(toScreenX((float) b[2]));
		int y1 = Math.round(toScreenY((float) b[3]));
		return new int[] {x0, y0, x1 - x0, y1 - y0};
	}

	/** Draws the selection outline (a rotated quad for a non-zero angle, else a cheap rect). */
	private void drawBoxOutline(GuiGraphicsExtractor g, TextAnnotation a, int padPx, float width, int color) {
		if (a.rotation == 0) {
			Rectangle b = a.box();
			int x0 = Math.round(toScreenX((float) b.x)) - padPx;
			int y0 = Math.round(toScreenY((float) b.y)) - padPx;
			int x1 = Math.round(toScreenX((float) (b.x + b.width))) + padPx;
			int y1 = Math.round(toScreenY((float) (b.y + b.height))) + padPx;
			Ui.border(g, x0, y0, x1 - x0, y1 - y0, 3, color);
			return;
		}
		// padPx is converted to image units, so the outline sits padPx screen pixels out at any
		// zoom.
		double[][] c = worldCorners(a, padPx / canvasScale);
		int[][] edges = {{0, 1}, {1, 3}, {3, 2}, {2, 0}};
		for (int[] e : edges) {
			Ui.line(g, toScreenX((float) c[e[0]][0]), toScreenY((float) c[e[0]][1]),
					toScreenX((float) c[e[1]][0]), toScreenY((float) c[e[1]][1]), width, color);
		}
	}

	private float[] screenOf(double ix, double iy) {
		return new float[] {toScreenX((float) ix), toScreenY((float) iy)};
	}

	/** Two endpoint handles for a line/arrow, or four corner handles plus a rotate knob for a box. */
	private List<Handle> handles() {
		List<Handle> out = new ArrayList<>();
		TextAnnotation a = selected;
		if (a == null || editingText || !textTool(tool)) return out;
		if (a.hasEndpoints()) {
			float[] p = a.absolutePoints();
			if (p.length >= 4) {
				float[] s0 = screenOf(p[0], p[1]);
				float[] s1 = screenOf(p[2], p[3]);
				out.add(new Handle(HANDLE_START, s0[0], s0[1]));
				out.add(new Handle(HANDLE_END, s1[0], s1[1]));
			}
			return out;
		}
		// Corner handles sit 3 screen pixels outside the box.
		double[][] c = worldCorners(a, 3.0F / canvasScale);
		for (int i = 0; i < 4; i++) {
			float[] sc = screenOf(c[i][0], c[i][1]);
			out.add(new Handle(i, sc[0], sc[1]));
		}
		Rectangle b = a.box();
		double[] top = a.toWorld(b.x + b.width / 2.0, b.y - 21.0F / canvasScale); // knob stalk rises in world space
		float[] st = screenOf(top[0], top[1]);
		out.add(new Handle(HANDLE_ROTATE, st[0], st[1]));
		return out;
	}

	/** Which buttons apply to the selection (the toolbar adapts instead of hiding). */
	private int[] barButtons() {
		// Graphics get only the two layer buttons and delete. The values index BAR_ICONS and
		// BAR_TIPS.
		return selected != null && selected.isGraphic() ? new int[] {7, 8, 6}
				: new int[] {0, 1, 2, 3, 4, 5, 7, 8, 6};
	}

	/** Whether a button opens a divided group (the gap before it is wider). */
	private boolean startsGroup(int button, int position) {
		// Buttons 3 and 7 start a group unless they come first in the bar.
		return position > 0 && (button == 3 || button == 7);
	}

	/** Left edge of each button (then the total width), relative to the bar. */
	private int[] barLayout() {
		int[] buttons = barButtons();
		int[] out = new int[buttons.length + 1];
		int x = 3;
		for (int k = 0; k < buttons.length; k++) {
			if (startsGroup(buttons[k], k)) x += 7;
			out[k] = x;
			x += BAR_BTN + 2;
		}
		// Example: the full nine-button bar is 216 wide. Buttons sit at 3, 25, 47, then a 7 px
		// gap, 76, 98, 120, another gap, 149, 171, 193, plus 3 px of end padding. The three-button
		// graphics bar is 70 wide.
		out[buttons.length] = x - 2 + 3;
		return out;
	}

	private int @Nullable [] selectionBar() {
		if (selected == null || grab != Grab.NONE || !textTool(tool)) return null;
		int[] box = selectedScreenBox();
		int w = barLayout()[barButtons().length];
		int h = BAR_H;
		int x = Math.max(4, Math.min(width - w - 4, box[0] + box[2] / 2 - w / 2));
		// 30 px above the box clears the rotate knob, which sits 21 px above it; line and arrow
		// objects have no knob.
		int y = box[1] - h - (selected.hasEndpoints() ? 8 : 30); // leaves room for the rotate knob
		// The bar flips below the object when it would overlap the top bar.
		if (y < BAR_H + MARGIN + 4) {
			y = box[1] + box[3] + 8;
			if (selected.style == TextAnnotation.Style.BUBBLE) {
				y = Math.max(y, Math.round(toScreenY((float) selected.tailY())) + 8); // clear the tail
			}
		}
		return new int[] { x, y, w, h };
	}

	private int selectionBarButtonX(int[] bar, int i) {
		int[] buttons = barButtons();
		int[] layout = barLayout();
		for (int k = 0; k < buttons.length; k++) {
			if (buttons[k] == i) return bar[0] + layout[k];
		}
		return bar[0];
	}

	private int selectionBarButtonAt(int[] bar, double mx, double my) {
		for (int i : barButtons()) {
			if (Ui.inside(mx, my, selectionBarButtonX(bar, i), bar[1] + 3, BAR_BTN, BAR_BTN)) return i;
		}
		return -1;
	}

	private void pressSelectionBar(int index) {
		TextAnnotation a = selected;
		if (a == null) return;
		switch (index) {
			// This relies on the first three Style constants being the three text styles, in the
			// same order as buttons 0–2; the active highlight in renderSelectionBar relies on the
			// same order.
			case 0, 1, 2 -> setTextStyle(TextAnnotation.Style.values()[index]);
			case 3 -> {
				// The click that dismissed the picker also lands on its anchor
				// button here — swallowing it is what makes the swatch a toggle
				// (mouseClicked already closed the popover for it).
				if (!backgroundPickerJustClosed) {
					int[] bar = selectionBar();
					if (bar != null) {
						int bx = selectionBarButtonX(bar, 3) + BAR_BTN / 2;
						openBackgroundPicker(bx, bar[1]);
					}
				}
			}
			case 4 -> { finishEditing(); openFontPicker(); }
			case 5 -> { if (editingText) finishEditing(); else startEditing(a, a.text.length()); }
			case 6 -> deleteSelected();
			case 7 -> reorderSelected(Integer.MAX_VALUE); // bring to front
			case 8 -> reorderSelected(Integer.MIN_VALUE); // send to back
			default -> {}
		}
	}

	private void renderSelectionBar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int[] bar = selectionBar();
		if (bar == null) return;
		g.nextStratum(); // toolbar above the rendered objects
		Ui.panel(g, bar[0], bar[1], bar[2], bar[3], 7, Theme.GLASS);
		int[] buttons = barButtons();
		for (int k = 0; k < buttons.length; k++) {
			if (startsGroup(buttons[k], k)) {
				Ui.vline(g, selectionBarButtonX(bar, buttons[k]) - 5, bar[1] + 6, bar[3] - 12, Theme.BORDER);
			}
		}
		int hover = selectionBarButtonAt(bar, mouseX, mouseY);
		for (int i : buttons) {
			int bx = selectionBarButtonX(bar, i);
			int by = bar[1] + 3;
			// Buttons 0 to 2 light up by the style's ordinal.
			boolean active = (i < 3 && selected.style.ordinal() == i)
					|| (i == 5 && editingText)
					|| (i == 3 && backgroundPickerOpen);
			int bg = active ? Theme.ACCENT : i == hover
					? i == 6 ? Theme.withAlpha(Theme.DANGER, 64) : Theme.HOVER_TINT : 0;
			if (bg != 0) Ui.rect(g, bx, by, BAR_BTN, BAR_BTN, 4, bg);
			int fg = active ? Theme.TEXT_ON_ACCENT : i == hover ? i == 6 ? Theme.DANGER_HOVER : Theme.TEXT : Theme.TEXT_DIM;
			if (i == 3) {
				int swatch = selected.backgroundColor();
				Ui.circle(g, bx + 10, by + 10, 6, Theme.CHECKER_A);
				Ui.circle(g, bx + 10, by + 10, 6, swatch);
				Ui.border(g, bx + 10 - 6, by + 10 - 6, 12, 12, 6, Theme.BORDER_STRONG);
			} else {
				Ui.icon(g, BAR_ICONS[i], bx + 4, by + 4, 12, fg);
			}
		}
		if (hover >= 0) {
			Ui.pointer(g);
			Ui.tooltip(BAR_TIPS[hover]);
		}
	}

	// Selected-object grab handles (resize corners + a rotate knob) ----------------

	private int overResizeHandle(double mx, double my) {
		for (Handle h : handles()) {
			// Rotate and endpoint handles have a 6 px reach and corners 5 px, both in screen
			// pixels.
			double reach = h.kind() >= HANDLE_ROTATE ? 6 : 5;
			if (Math.abs(mx - h.x()) <= reach && Math.abs(my - h.y()) <= reach) return h.kind();
		}
		return -1;
	}

	private void startHandleDrag(int kind) {
		if (kind == HANDLE_ROTATE) grab = Grab.ROTATE;
		else if (kind == HANDLE_START || kind == HANDLE_END) {
			grab = Grab.ENDPOINT;
			// HANDLE_START gives index 0 and HANDLE_END index 1.
			endpointIndex = kind - HANDLE_START;
		} else {
			startResize(kind);
			return;
		}
		grabStartState = captureState();
		grabMoved = false; // undo step pushed on release, only if it actually moved
	}

	private void startResize(int corner) {
		TextAnnotation a = selected;
		Rectangle b = a.box();
		// Corner indices follow worldCorners: 0 top-left, 1 top-right, 2 bottom-left, 3
		// bottom-right.
		resizeLeft = corner == 0 || corner == 2;
		resizeTop = corner == 0 || corner == 1;
		// The opposite corner, in world space, is the anchor that stays put during the drag.
		double[] anchor = a.toWorld(resizeLeft ? b.x + b.width : b.x, resizeTop ? b.y + b.height : b.y);
		resizeAnchorX = anchor[0];
		resizeAnchorY = anchor[1];
		resizeCorner = corner;
		resizeStartSize = a.size;
		// At least 1, so the ratios in dragResize never divide by zero.
		resizeStartW = Math.max(1, b.width);
		resizeStartH = Math.max(1, b.height);
		resizeStartTailDx = a.tailDx;
		resizeStartTailDy = a.tailDy;
		// Pen points are rescaled from this copy on every drag event, so rounding does not build
		// up.
		resizeStartPoints = a.points.clone();
		grab = Grab.RESIZE;
		grabStartState = captureState();
		grabMoved = false; // undo step pushed on release, only if it actually moved
	}

	private void dragResize(double ix, double iy, boolean shift) {
		TextAnnotation a = selected;
		// The cursor is unrotated around the anchor, so dx and dy are measured along the object's
		// own axes.
		double[] m = TextAnnotation.rotate(ix, iy, resizeAnchorX, resizeAnchorY, -a.rotation);
		double dx = Math.abs(m[0] - resizeAnchorX);
		double dy = Math.abs(m[1] - resizeAnchorY);
		// Example: a 100×40 box dragged out to 150×50 gives ratio max(1.5, 1.25) = 1.5. Text and
		// stickers scale by that single ratio; shapes scale each axis separately unless Shift is
		// held.
		double ratio = Math.max(dx / resizeStartW, dy / resizeStartH);
		if (a.isShape()) {
			double sx = shift ? ratio : dx / resizeStartW;
			double sy = shift ? ratio : dy / resizeStartH;
			// Shapes never shrink below 2×2.
			a.shapeW = Math.max(2, (int) Math.round(resizeStartW * sx));
			a.shapeH = Math.max(2, (int) Math.round(resizeStartH * sy));
			if (a.style == TextAnnotation.Style.PEN && resizeStartPoints != null) {
				float fx = (float) a.shapeW / resizeStartW;
				float fy = (float) a.shapeH / resizeStartH;
				for (int i = 0; i + 1 < a.points.length; i += 2) {
					a.points[i] = resizeStartPoints[i] * fx;
					a.points[i + 1] = resizeStartPoints[i + 1] * fy;
				}
			}
		} else {
			// Text and stickers keep their aspect ratio, with size held to 4..2000.
			a.size = Math.max(4, Math.min(2000, (int) Math.round(resizeStartSize * ratio)));
			Rectangle nb = a.box();
			double scale = (double) nb.width / resizeStartW; // the tail rides the same scale so it doesn't drift
			a.tailDx = (int) Math.round(resizeStartTailDx * scale);
			a.tailDy = (int) Math.round(resizeStartTailDy * scale);
		}
		// The box is placed by its centre: half the new box, rotated, is measured back from the
		// anchor, then x and y are taken as that centre minus half the size.
		Rectangle nb = a.box();
		// The dragged corner follows the cursor while the opposite one stays anchored.
		double[] off = TextAnnotation.rotate((resizeLeft ? 1 : -1) * nb.width / 2.0, (resizeTop ? 1 : -1) * nb.height / 2.0, 0, 0, a.rotation);
		a.x = (int) Math.round(resizeAnchorX - off[0] - nb.width / 2.0);
		a.y = (int) Math.round(resizeAnchorY - off[1] - nb.height / 2.0);
		a.touch();
		if (!a.isSticker() && !a.isShape()) textSize = a.size;
		syncTextOptions();
	}

	private void dragRotate(double ix, double iy, boolean shift, boolean snap) {
		TextAnnotation a = selected;
		// atan2 measures from +x. Adding 90° makes 0 mean the knob points straight up, i.e.
		// unrotated.
		double angle = Math.toDegrees(Math.atan2(iy - a.centerY(), ix - a.centerX())) + 90.0;
		if (shift) angle = Math.round(angle / 15.0) * 15L; // snap to 15° steps
		else if (snap) {
			// Without Shift, snapping pulls the angle to the nearest right angle within 4°. For
			// example, 87° becomes 90°, but 85° stays.
			double nearest = Math.round(angle / 90.0) * 90L;
			if (Math.abs(angle - nearest) < 4) angle = nearest; // magnetic
		}
		// Example: 190° becomes −170°, and −200° becomes 160°.
		angle = ((angle % 360.0) + 540.0) % 360.0 - 180.0; // [-180, 180)
		a.rotation = (float) angle;
		a.touch();
	}

	private void dragEndpoint(double ix, double iy, boolean shift) {
		TextAnnotation a = selected;
		float[] p = a.absolutePoints();
		if (p.length < 4) return;
		int i = endpointIndex * 2;
		// i is 0 or 2, so o picks the other endpoint's coordinate pair.
		int o = 2 - i; // the other endpoint
		// Shift locks the dragged end to 45° steps around the fixed end.
		if (shift) {
			double[] snapped = snapAngle(p[o], p[o + 1], ix, iy);
			ix = snapped[0];
			iy = snapped[1];
		}
		p[i] = (float) ix;
		p[i + 1] = (float) iy;
		a.setPoints(p);
	}

	// ---- Magnetic alignment (snaps to canvas edges + other objects' edges/centers) ----------

	private void snapMove(TextAnnotation a) {
		snapGuides.clear();
		// Example: at scale 0.5 the tolerance is 12 image pixels.
		double tol = 6.0F / canvasScale; // image pixels, so the snap feels the same at any zoom
		// Targets are the canvas edges and centre, then every other object's edges and centre.
		List<Double> xs = new ArrayList<>(List.of(0.0, canvas.width() / 2.0, (double) canvas.width()));
		List<Double> ys = new ArrayList<>(List.of(0.0, canvas.height() / 2.0, (double) canvas.height()));
		for (TextAnnotation o : annotations) {
			if (o == a) continue;
			double[] b = worldBounds(o); // rotated objects snap to their visible footprint
			xs.addAll(List.of(b[0], (b[0] + b[2]) / 2, b[2]));
			ys.addAll(List.of(b[1], (b[1] + b[3]) / 2, b[3]));
		}
		double[] b = worldBounds(a);
		// The moving object's near edge, centre and far edge are each tried against every target.
		// The smallest offset within tolerance wins, and x and y snap independently.
		double[] bestX = best(new double[] {b[0], (b[0] + b[2]) / 2, b[2]}, xs, tol);
		double[] bestY = best(new double[] {b[1], (b[1] + b[3]) / 2, b[3]}, ys, tol);
		if (bestX != null) {
			// Only the position shifts; the chosen target becomes a guide line.
			a.x += (int) Math.round(bestX[0]);
			snapGuides.add(new double[] {1, bestX[1]});
		}
		if (bestY != null) {
			a.y += (int) Math.round(bestY[0]);
			snapGuides.add(new double[] {0, bestY[1]});
		}
	}

	/** The nearest [delta, target] pair, or null. */
	private static double @Nullable [] best(double[] edges, List<Double> targets, double tol) {
		double[] best = null;
		for (double e : edges) for (double t : targets) {
			double d = t - e;
			// The strict comparison means ties keep the first pair found.
			if (Math.abs(d) <= tol && (best == null || Math.abs(d) < Math.abs(best[0]))) {
				best = new double[] {d, t};
			}
		}
		return best;
	}

	/** Whether the pointer is over the speech bubble's draggable tail tip. */
	private boolean overTailHandle(double mx, double my) {
		TextAnnotation a = selected;
		if (a == null || a.style != TextAnnotation.Style.BUBBLE || !textTool(tool)) return false;
		double[] tip = a.toWorld(a.tailX(), a.tailY());
		double dx = mx - toScreenX((float) tip[0]);
		double dy = my - toScreenY((float) tip[1]);
		return dx * dx + dy * dy <= 36; // a 6px radius around the tip
	}

	private void startMove(TextAnnotation hit, double ix, double iy) {
		finishEditing(); // commit any in-progress text before the selection drag overwrites `selected`
		setSelected(hit);
		grab = Grab.MOVE;
		grabOffsetX = ix - hit.x;
		grabOffsetY = iy - hit.y;
		grabStartState = captureState();
		grabMoved = false; // undo step pushed on release, only if it actually moved
	}

	/** Hit testing + grabbing for the object tools. */
	private void textToolClick(double mx, double my, boolean doubleClick) {
		double ix = toImgXf(mx);
		double iy = toImgYf(my);
		// Resize handles win over hit testing so they can grab a selection whose edge
		// extends beyond the image bounds (and thus outside the canvas rect).
		int handle = overResizeHandle(mx, my);
		if (handle >= 0) {
			startHandleDrag(handle);
			return;
		}
		if (overTailHandle(mx, my)) {
			// The tail grab also pushes a single undo step on release, and only if the tail moved.
			grab = Grab.TAIL;
			grabStartState = captureState();
			grabMoved = false;
			return;
		}
		TextAnnotation hit = annotationAt(ix, iy);
		// Drawing tools never grab or reselect other objects: drags draw, and a click
		// clears any selection. Only the already-selected object can be moved.
		if (drawTool(tool)) {
			if (hit != null && hit == selected) startMove(hit, ix, iy); // explicit re-drag moves
			else { setSelected(null); beginStroke(toImgX(mx), toImgY(my)); }
			return;
		}
		if (tool == Tool.STEP && hit == null) {
			placeStep(ix, iy);
			return;
		}
		if (tool == Tool.TEXT) {
			// A click inside an object puts the caret at the clicked character; a click outside
			// creates a new text object.
			if (hit != null) startEditing(hit, hit.indexAt(ix, iy));
			else createTextAt(ix, iy);
			return;
		}
		if (hit == null) {
			finishEditing();
			setSelected(null);
			return;
		}
		// Select tool: click selects + arms a move; double-click edits text; a click
		// on an already-editing object moves the caret.
		if (!doubleClick && (!editingText || hit != selected)) startMove(hit, ix, iy);
		else startEditing(hit, hit.indexAt(ix, iy));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Input goes to the topmost layer first: modal, popover, inspector field, text being
		// typed, the selection, and only then the editor's shortcuts.
		if (modal != null) return modal.keyPressed(event);
		if (popover != null && popover.keyPressed(event)) return true;
		// Any other key acts outside the filter popover, so it keeps the previewed filter as a click outside does.
		if (popover instanceof FilterOptions) closePopover();
		if (inspector != null && inspector.isTyping()) return inspector.keyPressed(event);
		if (editingText) return editingKey(event);
		// Delete, Enter, Escape and the arrows act on a selection before any tool hotkey sees
		// them.
		if (textTool(tool) && selectionKey(event)) return true;
		// Space-hold pans, so it must not fall through.
		if (event.key() == 44) { // Space
			spaceDown = true;
			return true;
		}

		boolean mod = (event.modifiers() & 0xCC0) != 0; // Ctrl or Cmd
		if (mod) {
			switch (event.key()) {
				case 6 -> { // C
					// Ctrl+C copies the object when one is selected in an object tool; otherwise
					// it copies the whole flattened image.
					if (selected != null && textTool(tool)) copySelectedObject(false);
					else copyToClipboard();
					return true;
				}
				case 7 -> { duplicateSelected(); return true; } // D
				case 22 -> { // S
					if (event.hasShiftDown()) saveCopy();
					else save();
					return true;
				}
				case 25 -> { pasteObjects(); return true; } // V
				case 27 -> { copySelectedObject(true); return true; } // X
				case 28 -> { redo(); return true; } // Y
				case 29 -> { // Z
					if (event.hasShiftDown()) redo();
					else undo();
					return true;
				}
				case 30 -> { zoomToActualSize(); return true; } // 1
				case 39 -> { zoomToFit(); return true; } // 0
				case 45 -> { zoomAt(centerX(), centerY(), zoom / 1.5F); return true; } // -
				case 46 -> { zoomAt(centerX(), centerY(), zoom * 1.5F); return true; } // =
				case 47 -> { // [
					reorderSelected(event.hasShiftDown() ? Integer.MIN_VALUE : -1); // down (back with shift)
					return true;
				}
				case 48 -> { // ]
					reorderSelected(event.hasShiftDown() ? Integer.MAX_VALUE : 1); // up (front with shift)
					return true;
				}
				default -> {}
			}
		} else {
			for (Tool t : Tool.values()) {
				if (event.key() == t.key) {
					onToolPressed(t);
					return true;
				}
			}
			// Number keys 1..4 pick the stroke size presets.
			if (event.key() >= 30 && event.key() < 30 + THICKNESS.length) {
				setThickness(THICKNESS[event.key() - 30]);
				return true;
			}
			// Plain S opens stickers; Ctrl+S was already taken above as save.
			if (event.key() == 22) { // S
				toggleStickers();
				return true;
			}
			if (event.key() == 16) { // M
				toggleSnapping();
				return true;
			}
			if (event.key() == 47) { // [
				// Steps are 1/8 of the current size, at least 1: 18 goes to 16, and 5 goes to 4.
				setThickness(thickness - Math.max(1, thickness / 8));
				return true;
			}
			if (event.key() == 48) { // ]
				setThickness(thickness + Math.max(1, thickness / 8));
				return true;
			}
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		if (event.key() == 44) spaceDown = false; // Space
		return super.keyReleased(event);
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (modal != null) return modal.charTyped(event);
		if (popover != null && popover.charTyped(event)) return true;
		if (inspector != null && inspector.isTyping()) return inspector.charTyped(event);
		if (editingText) {
			int cp = event.codepoint();
			// Control characters (below 32, and DEL) are dropped. Enter and Backspace arrive
			// through keyPressed instead.
			if (cp >= 32 && cp != 127) insertText(event.codepointAsString());
			return true;
		}
		return super.charTyped(event);
	}

	// Strokes -------------------------------------------------------------------

	private void beginStroke(int imgX, int imgY) {
		strokeState = captureState();
		startImgX = imgX;
		startImgY = imgY;
		curImgX = imgX;
		curImgY = imgY;
		lastImgX = imgX;
		lastImgY = imgY;
		dragging = true;
		strokePoints.clear();
		// The first point is stored so that a single click still gives a pen dot.
		strokePoints.add(new int[] {imgX, imgY});
	}

	private void continueStroke(int imgX, int imgY, boolean shift) {
		// Hold Shift for perfect angles (lines/arrows) or squares/circles (boxes) — the
		// constraint is applied to the live end point, so release commits what you saw.
		if (shift && (tool == Tool.LINE || tool == Tool.ARROW)) {
			double[] snapped = snapAngle(startImgX, startImgY, imgX, imgY);
			imgX = (int) Math.round(snapped[0]);
			imgY = (int) Math.round(snapped[1]);
		} else if (shift && (tool == Tool.SHAPE || tool == Tool.HIGHLIGHT)) {
			// Example: a drag from (10,10) to (40,25) becomes (40,40).
			int side = Math.max(Math.abs(imgX - startImgX), Math.abs(imgY - startImgY));
			imgX = startImgX + (imgX < startImgX ? -side : side);
			imgY = startImgY + (imgY < startImgY ? -side : side);
		}
		curImgX = imgX;
		curImgY = imgY;
		// Repeated samples on the same pixel are skipped.
		if (tool == Tool.PENCIL && (imgX != lastImgX || imgY != lastImgY)) {
			strokePoints.add(new int[] {imgX, imgY});
			lastImgX = imgX;
			lastImgY = imgY;
		}
	}

	/** Snaps to the nearest 45° ray from the origin point, keeping the length. */
	private static double[] snapAngle(double ox, double oy, double x, double y) {
		double len = Math.hypot(x - ox, y - oy);
		// Example: a drag 10 right and 4 down (about 22°) rounds to 0°, giving a point 10.77 to
		// the right.
		double angle = Math.round(Math.atan2(y - oy, x - ox) / (Math.PI / 4)) * (Math.PI / 4);
		return new double[] {ox + Math.cos(angle) * len, oy + Math.sin(angle) * len};
	}

	/** A fresh shape object seeded from the current style choices. */
	private TextAnnotation newShape(TextAnnotation.Style style) {
		TextAnnotation a = new TextAnnotation(0, 0, color, textSize, style);
		a.thickness = thicknessPx();
		a.dashed = lastDashed;
		a.arrowHead = lastArrowHead;
		return a;
	}

	private void endStroke() {
		dragging = false;
		if (strokeState == null) return;
		// The box is normalised, so a drag in any direction gives a non-negative width and height.
		int x0 = Math.min(startImgX, curImgX);
		int y0 = Math.min(startImgY, curImgY);
		int w = Math.abs(curImgX - startImgX);
		int h = Math.abs(curImgY - startImgY);
		boolean changed = true;
		boolean resized = false;
		TextAnnotation created = null;
		switch (tool) {
			case SELECT, TEXT, STEP -> changed = false;
			case PENCIL -> {
				float[] points = new float[strokePoints.size() * 2];
				for (int i = 0; i < strokePoints.size(); i++) {
					points[i * 2] = strokePoints.get(i)[0] + 0.5F;     // point, not segment: a click leaves a dot
					points[i * 2 + 1] = strokePoints.get(i)[1] + 0.5F;
				}
				created = newShape(TextAnnotation.Style.PEN);
				created.setPoints(points);
			}
			case LINE, ARROW -> {
				// Lines and arrows need at least 3 image pixels of length.
				if (Math.hypot(w, h) < 3) { changed = false; break; } // stray click
				created = newShape(tool == Tool.LINE ? TextAnnotation.Style.LINE : TextAnnotation.Style.ARROW);
				// Half-pixel offset so the line runs through pixel centres.
				created.setPoints(new float[] {startImgX + 0.5F, startImgY + 0.5F, curImgX + 0.5F, curImgY + 0.5F});
			}
			case SHAPE, HIGHLIGHT -> {
				// Shapes and highlights need each side over 2, blur over 1, and crop over 4.
				if (w <= 2 || h <= 2) { changed = false; break; } // stray click
				created = newShape(tool == Tool.SHAPE ? shapeStyle : TextAnnotation.Style.HIGHLIGHT);
				created.fill = tool == Tool.SHAPE && shapeFill; // fill applies to boxes only
				created.x = x0;
				created.y = y0;
				created.shapeW = w;
				created.shapeH = h;
			}
			case BLUR -> {
				if (w <= 1 || h <= 1) { changed = false; break; }
				switch (blurMode) {
					case ALL -> ImageEdits.blurRegion(canvas.image(), x0, y0, w, h, blurStrength);
					// Pixelate uses `blurStrength` as the mosaic block size.
					case MOSAIC -> ImageEdits.mosaic(canvas.image(), new Rectangle(x0, y0, w, h),
							Math.max(2, blurStrength), 1, new SecureRandom());
					// Text mode starts an asynchronous scan that pushes its own undo step when it
					// finishes, so this stroke records nothing.
					case TEXT -> { detectText(new Rectangle(x0, y0, w, h)); changed = false; }
					default -> {}
				}
			}
			case CROP -> {
				if (w <= 4 || h <= 4) { changed = false; break; }
				canvas.crop(x0, y0, w, h);
				// Annotations move by the crop origin so they stay on the same pixels. Objects
				// outside the crop remain in the list at out-of-range positions.
				for (TextAnnotation a : annotations) {
					a.x -= x0;
					a.y -= y0;
					a.touch();
				}
				resized = true;
			}
			default -> {}
		}
		if (created != null) {
			pushUndo(strokeState);
			annotations.add(created);
			if (tool != Tool.PENCIL) setSelected(created);
		} else if (changed && drawTool(tool)) {
			changed = false; // a too-small drag drew nothing, so there's nothing to undo or mark
		}
		// Pixel edits (blur, crop) push the pre-stroke snapshot and mark the canvas dirty, so its
		// texture is flushed on the next frame.
		if (changed && created == null) {
			pushUndo(strokeState);
			canvas.markDirty();
		}
		if (resized) {
			// A crop changes the image size, so zoom and pan reset and the layout and widgets are
			// rebuilt.
			zoom = 1.0F;
			panX = 0;
			panY = 0;
			afterCanvasSizeChange();
		}
		strokeState = null;
	}

	private void detectText(Rectangle area) {
		// Only one scan runs at a time; detecting doubles as the busy flag and is cleared when the
		// result arrives.
		if (detecting != null) {
			flash("Still scanning the last area…", false);
			return;
		}
		// getSubimage shares pixels with the canvas, so the region is drawn into its own copy
		// before the scan runs elsewhere.
		BufferedImage region = canvas.image().getSubimage(area.x, area.y, area.width, area.height);
		BufferedImage copy = new BufferedImage(region.getWidth(), region.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(region, 0, 0, null);
		g.dispose();
		CanvasImage target = canvas;
		int targetW = target.width();
		int targetH = target.height();
		detecting = area;
		detectingSince = System.currentTimeMillis();
		TextDetector.detect(copy).thenAccept(result -> minecraft.execute(() -> {
			detecting = null;
			// The result is dropped if the canvas was replaced (by revert) or resized (by crop)
			// while scanning, since the boxes would no longer line up.
			if (canvas != target || target.width() != targetW || target.height() != targetH) return;
			if (result.boxes().isEmpty()) {
				flash("No text found (" + result.engine() + ")", false);
				return;
			}
			pushUndo(captureState());
			Random random = new SecureRandom();
			// Redacted in the area's view (it shares the canvas pixels), so the padding around each
			// box stops at the area's edges and nothing outside the selection changes.
			BufferedImage view = canvas.image().getSubimage(area.x, area.y, area.width, area.height);
			for (Rectangle box : result.boxes()) {
				ImageEdits.redactText(view, box, blurStrength, random);
			}
			canvas.markDirty();
			int n = result.boxes().size();
			flash("Hid " + n + " text area" + (n == 1 ? "" : "s") + " (" + result.engine() + ")", true);
		}));
	}

	/** The in-progress state while text detection runs. */
	private void renderDetecting(GuiGraphicsExtractor g) {
		Rectangle area = detecting;
		if (area == null) return;
		int x = Math.round(toScreenX(area.x));
		int y = Math.round(toScreenY(area.y));
		int w = Math.round(area.width * canvasScale);
		int h = Math.round(area.height * canvasScale);
		float pulse = 0.5F + 0.5F * (float) Math.sin((System.currentTimeMillis() - detectingSince) / 180.0);
		Ui.rect(g, x, y, w, h, 3, Theme.withAlpha(Theme.ACCENT, 0x20 + Math.round(pulse * 0x28)));
		Ui.border(g, x, y, w, h, 3, Theme.ACCENT_HOVER);
		Component label = Theme.bold("Detecting text…");
		int lw = font.width(label) + 12;
		Ui.rect(g, x + 3, y + 3, lw, 14, 3, Theme.ACCENT);
		Ui.text(g, font, label, x + 9, y + 6, Theme.TEXT_ON_ACCENT);
	}

	// Mouse ---------------------------------------------------------------------

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x();
		double my = event.y();
		if (modal != null) return modal.mouseClicked(mx, my);
		// This is reset on every click. It stays true only for the click that just dismissed the
		// background picker, which pressSelectionBar reads.
		backgroundPickerJustClosed = false;

		if (popover != null) {
			if (popover.mouseClicked(mx, my)) return true;
			// Clicking the button that opened it closes it (the button handles that click).
			boolean onAnchor = popoverAnchor != null && popoverAnchor.isMouseOver(mx, my);
			if (!onAnchor) {
				// Read before closePopover clears backgroundPickerOpen.
				backgroundPickerJustClosed = backgroundPickerOpen;
				closePopover();
				// A dismissing click over the canvas is consumed, so it doesn't also draw or
				// select.
				if (insideCanvas(mx, my)) return true;
			}
		}

		if (inspectorVisible()) {
			if (inspector.mouseClicked(mx, my)) return true;
		} else if (inspector != null) {
			inspector.commit(); // object deselected — apply the field you were typing in
		}

		int[] bar = selectionBar();
		if (bar != null && Ui.inside(mx, my, bar[0], bar[1], bar[2], bar[3])) {
			int button = selectionBarButtonAt(bar, mx, my);
			if (button >= 0) pressSelectionBar(button);
			return true;
		}

		// Widgets get the click only after the popover, inspector and selection bar, which are
		// drawn above them.
		if (super.mouseClicked(event, doubleClick)) return true;

		// Buttons: 1 left, 2 middle, 3 right.
		boolean panButton = event.button() == 3 || event.button() == 2 || (event.button() == 1 && spaceDown);
		// Panning starts only inside the viewport and off the chrome.
		if (panButton && insideViewport(mx, my) && !overChrome(mx, my)) {
			panning = true;
			return true;
		}

		// Handles are tested as well as the canvas rect, because they can lie outside it.
		if (event.button() == 1
				&& (insideCanvas(mx, my) || overTailHandle(mx, my) || overResizeHandle(mx, my) >= 0)
				&& !overChrome(mx, my)) {
			if (textTool(tool)) textToolClick(mx, my, doubleClick);
			else beginStroke(toImgX(mx), toImgY(my));
			return true;
		}

		// Off the image: a click on the empty backdrop drops the selection.
		if (event.button() == 1 && !overChrome(mx, my)) {
			finishEditing();
			setSelected(null);
		}
		return false;
	}

	/** Clicks on the chrome bars/docks; hand-drawn content needs explicit hit tests. */
	private boolean overChrome(double mx, double my) {
		// Anything above the top bar's lower edge counts as chrome, across the full width.
		return Ui.inside(mx, my, dockX, dockY, dockW, DOCK_H)
				|| my < BAR_H + MARGIN + 2
				|| (inspectorVisible() && inspector.contains(mx, my));
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (modal != null) return modal.mouseScrolled(mouseX, mouseY, scrollY);
		if (popover != null && popover.mouseScrolled(mouseX, mouseY, scrollY)) return true;
		if (inspectorVisible() && inspector.mouseScrolled(mouseX, mouseY, scrollY)) return true;
		if (insideViewport(mouseX, mouseY) && !overChrome(mouseX, mouseY)
				&& !(popover != null && popover.contains(mouseX, mouseY))) {
			// Each scroll notch multiplies zoom by 1.2, around the cursor.
			zoomAt(mouseX, mouseY, zoom * (float) Math.pow(1.2, scrollY));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (modal != null) {
			modal.mouseDragged(event.x(), event.y());
			return true;
		}
		if (popover != null && popover.isDragging()) return popover.mouseDragged(event.x(), event.y());
		if (inspector != null && inspector.isPressing()) {
			inspector.mouseDragged(event.x());
			return true;
		}
		if (panning) {
			// The pan takes raw drag deltas; layoutCanvas clamps it.
			panX += (float) dragX;
			panY += (float) dragY;
			layoutCanvas();
			return true;
		}
		if (grab != Grab.NONE && selected != null) {
			double ix = toImgXf(event.x());
			double iy = toImgYf(event.y());
			boolean snap = snapEnabled() && !event.hasAltDown();
			switch (grab) {
				case MOVE -> {
					// grabOffset keeps the grab point under the cursor; snapping may then shift x
					// and y.
					selected.x = (int) Math.round(ix - grabOffsetX);
					selected.y = (int) Math.round(iy - grabOffsetY);
					if (snap) snapMove(selected);
					else snapGuides.clear();
					selected.touch();
				}
				case RESIZE -> dragResize(ix, iy, event.hasShiftDown());
				case ROTATE -> dragRotate(ix, iy, event.hasShiftDown(), snap);
				case ENDPOINT -> dragEndpoint(ix, iy, event.hasShiftDown());
				// The remaining grab is TAIL: the tail tip follows the cursor in the object's
				// local space.
				default -> {
					double[] local = selected.toLocal(ix, iy);
					selected.setTail((int) Math.round(local[0]), (int) Math.round(local[1]));
				}
			}
			grabMoved = true;
			return true;
		}
		if (dragging && event.button() == 1) {
			continueStroke(toImgX(event.x()), toImgY(event.y()), event.hasShiftDown());
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (modal != null) { modal.mouseReleased(); return true; }
		if (popover != null && popover.mouseReleased()) return true;
		if (inspector != null && inspector.isPressing()) {
			inspector.mouseReleased();
			return true;
		}
		if (panning) { panning = false; return true; }
		if (grab != Grab.NONE) {
			// A click with no movement leaves no undo entry.
			if (grabMoved && grabStartState != null) pushUndo(grabStartState);
			grab = Grab.NONE;
			grabStartState = null;
			snapGuides.clear();
			return true;
		}
		if (dragging) { endStroke(); return true; }
		return super.mouseReleased(event);
	}

	// Rendering -----------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// The default background is drawn only when no world is loaded; in a world, the world
		// shows behind the dim.
		if (minecraft.level == null) super.extractBackground(g, mouseX, mouseY, partialTick);
		float f = appear.value();
		g.fillGradient(0, 0, width, height, Theme.fade(0x8C000000, f), Theme.fade(0xB3000000, f));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		Theme.sync();
		// This runs every frame, so the IME follows focus changes made anywhere.
		updateTextInput();
		if (canvas != null) canvas.flushIfDirty();
		float f = appear.to(1.0F, 14.0F);
		undoButton.active = !undoStack.isEmpty();
		redoButton.active = !redoStack.isEmpty();
		// Disabled until there's *something* to revert (a backup, undo history or objects).
		revertButton.active = ScreenshotFiles.hasOriginal(file) || !undoStack.isEmpty() || !annotations.isEmpty();

		if (canvas != null) {
			// Constrain the image to the viewport once zoomed in, so it can't spill
			// over the bars/docks.
			boolean zoomed = zoom > 1.0F;
			if (zoomed) g.enableScissor(vpX, vpY, vpX + vpW, vpY + vpH);
			Ui.shadow(g, canvasX, canvasY + 4, canvasW, canvasH, 7, 24, Theme.fade(0xB0000000, f));
			// The preview replaces the canvas image only once a pass has been uploaded and the
			// filter actually changes something.
			boolean showFilterPreview = filter != null && filterPreviewReady && !filter.isIdentity();
			Ui.image(g, showFilterPreview ? filterPreviewId : canvas.textureId(),
					canvasX, canvasY, canvasW, canvasH, 7, 0, 1, 0, 1, Theme.fade(0xFFFFFFFF, f));
			Ui.border(g, canvasX, canvasY, canvasW, canvasH, 7, Theme.fade(Theme.BORDER_STRONG, f));

			renderAnnotations(g, mouseX, mouseY);
			renderDetecting(g);
			if (zoomed) g.disableScissor();
		}

		// ---- Title bar: back (in widgets), the file name, the canvas size, the zoom,
		// ---- and the unsaved-edits dot.
		titleW = titleWidth();
		Ui.panel(g, MARGIN, MARGIN, titleW, BAR_H, 7, Theme.fade(Theme.GLASS, f));
		int textY = MARGIN + 9;
		int nameX = MARGIN + 29;
		Component name = Theme.bold(displayName());
		Ui.text(g, font, name, nameX, textY, Theme.fade(Theme.TEXT, f));
		int dimX = nameX + font.width(name) + 8;
		Component dims = Theme.text(dimensions() + "  ·  ");
		Ui.text(g, font, dims, dimX, textY, Theme.fade(Theme.TEXT_DIM, f));
		Ui.text(g, font, Theme.text(zoomLabel()), dimX + font.width(dims), textY,
				Theme.fade(zoom > 1.0F ? Theme.ACCENT_HOVER : Theme.TEXT_DIM, f));
		// The dot shows whenever there is undo history.
		if (!undoStack.isEmpty()) Ui.circle(g, MARGIN + titleW - 7, MARGIN + BAR_H / 2, 2, Theme.fade(Theme.ACCENT_HOVER, f));

		// Around the right-side action widgets.
		Ui.panel(g, rightBarX, MARGIN, width - MARGIN - rightBarX, BAR_H, 7, Theme.fade(Theme.GLASS, f));
		Ui.vline(g, rightBarSeparatorX, MARGIN + 6, BAR_H - 12, Theme.fade(Theme.BORDER, f));

		// Bottom dock: frosted, with faint vertical dividers between the groups.
		Ui.panel(g, dockX, dockY, dockW, DOCK_H, 10, Theme.fade(Theme.GLASS, f));
		for (int sep : dockSeparators) Ui.vline(g, sep, dockY + 8, DOCK_H - 16, Theme.fade(Theme.BORDER, f));
		// The drag preview draws here, before the widgets and popovers.
		if (dragging) drawDragPreview(g);

		if (showZoomPill) {
			int zy = dockY + 3;
			Ui.panel(g, zoomPillX, zy, zoomPillW, BAR_H, 7, Theme.fade(Theme.GLASS, f));
			Component pct = Theme.bold(zoomPercent() + "%");
			Ui.centeredText(g, font, pct, zoomPillX + 3 + 20 + 2 + 17, zy + 9, Theme.fade(Theme.TEXT, f));
			zoomOutButton.active = zoom > 1.0F;
			zoomInButton.active = zoom < MAX_ZOOM;
			zoomFitButton.active = zoom > 1.0F || panX != 0 || panY != 0;
		}

		if (panning || (spaceDown && insideViewport(mouseX, mouseY))) {
			g.requestCursor(CursorTypes.RESIZE_ALL);
		} else if (insideCanvas(mouseX, mouseY)
				&& !overChrome(mouseX, mouseY)
				&& !(popover != null && popover.contains(mouseX, mouseY))) {
			g.requestCursor(canvasCursor(mouseX, mouseY));
		}

		super.extractRenderState(g, mouseX, mouseY, partialTick);
		renderSelectionBar(g, mouseX, mouseY);

		// The inspector is shown while an object is selected.
		if (inspectorVisible()) {
			placeInspector();
			inspector.render(g, mouseX, mouseY);
		} else if (inspector != null) {
			inspector.hide();
		}

		renderZoomBadge(g);
		renderFlash(g);

		if (popover != null) {
			g.nextStratum();
			popover.render(g, mouseX, mouseY);
		} else if (modal == null) {
			Ui.flushTooltip(g, font, mouseX, mouseY);
		}
		if (modal != null) {
			Ui.clearTooltip();
			modal.render(g, mouseX, mouseY);
		}
	}

	private CursorType canvasCursor(int mouseX, int mouseY) {
		if (!textTool(tool)) return CursorTypes.CROSSHAIR;
		if (grab != Grab.NONE) {
			return grab == Grab.ROTATE ? CursorTypes.POINTING_HAND : CursorTypes.RESIZE_ALL;
		}
		if (overResizeHandle(mouseX, mouseY) >= 0 || overTailHandle(mouseX, mouseY)) return CursorTypes.POINTING_HAND;
		TextAnnotation hover = annotationAt(toImgXf(mouseX), toImgYf(mouseY));
		if (drawTool(tool)) // draw tools never select
			return hover != null && hover == selected ? CursorTypes.RESIZE_ALL : CursorTypes.CROSSHAIR;
		if (tool == Tool.STEP && hover == null) return CursorTypes.CROSSHAIR; // a click on an object selects it, not stacks
		if (hover != null) {
			// Select/Step only move; Text tool (and the object already being edited) types.
			return tool == Tool.TEXT || (editingText && hover == selected)
					? CursorTypes.IBEAM : CursorTypes.RESIZE_ALL;
		}
		return tool == Tool.TEXT ? CursorTypes.IBEAM : CursorTypes.ARROW;
	}

	/** The highlight dimming overlay, re-rendered only when a highlight or the display size changes. */
	private void renderHighlights(GuiGraphicsExtractor g) {
		// The key mixes each highlight's identity and version, plus the overlay size, so the
		// overlay is re-rendered only when one of them changes.
		long key = 17L;
		boolean any = false;
		for (TextAnnotation a : annotations) {
			if (a.style == TextAnnotation.Style.HIGHLIGHT) {
				any = true;
				key = key * 31 + System.identityHashCode(a);
				key = key * 31 + a.version();
			}
		}
		if (!any) return;
		int imgW = canvas.width();
		int imgH = canvas.height();
		// The overlay is rendered at the displayed physical size, capped at full resolution and at
		// 1600 px wide, with a floor of 5%. Example: a 3200-wide image shown at physical scale 0.5
		// or more gets a 1600-wide overlay.
		float shown = Math.min(1.0F, Math.min(1600.0F / imgW, Math.max(0.05F, canvasScale * Ui.scale())));
		int w = Math.max(1, Math.round(imgW * shown));
		int h = Math.max(1, Math.round(imgH * shown));
		key = key * 31 + w;
		key = key * 31 + h;
		if (key != highlightKey || highlightTexture == null) {
			highlightKey = key;
			BufferedImage overlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = overlay.createGraphics();
			// Highlights paint in image coordinates, so the graphics are scaled down to the
			// overlay size.
			g2.scale((double) w / imgW, (double) h / imgH);
			TextAnnotation.paintHighlights(g2, annotations, imgW, imgH);
			g2.dispose();
			int[] px = overlay.getRGB(0, 0, w, h, null, 0, w);
			// A same-size overlay reuses the texture; otherwise a new one is registered under the
			// same id.
			highlightTexture = FastImages.upload(highlightTexture, px, w, h, "ssoh_highlights", highlightId);
		}
		Ui.image(g, highlightId, canvasX, canvasY, canvasW, canvasH, 7, 0, 1, 0, 1, 0xFFFFFFFF);
	}

	/** Annotation previews + the selection chrome (handles, readouts, the text caret). */
	private void renderAnnotations(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		if (annotations.isEmpty()) return;
		renderHighlights(g);
		float pixelScale = canvasScale * Ui.scale();
		g.enableScissor(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH); // rotated text can't bleed off canvas
		for (TextAnnotation a : annotations) {
			if (a.style == TextAnnotation.Style.HIGHLIGHT) continue; // drawn by renderHighlights
			AnnotationSprite sprite = sprites.computeIfAbsent(a, k -> new AnnotationSprite());
			sprite.update(a, pixelScale);
			Rectangle b = sprite.bounds();
			Ui.texture(g, sprite.id(), toScreenX(b.x), toScreenY(b.y), sprite.textureWidth(), sprite.textureHeight());
		}
		for (double[] guide : snapGuides) { // magnetic-alignment feedback
			if (guide[0] == 1) Ui.vline(g, Math.round(toScreenX((float) guide[1])), canvasY, canvasH, 0xFFFF4FD8);
			else Ui.hline(g, canvasX, Math.round(toScreenY((float) guide[1])), canvasW, 0xFFFF4FD8);
		}
		g.disableScissor();

		// Hover outline on objects other than the selection.
		boolean textMode = textTool(tool);
		// Hover outlines appear only in object tools, never mid-drag, and never with draw tools,
		// which don't select.
		TextAnnotation hover = textMode && grab == Grab.NONE && !dragging && !drawTool(tool)
				? annotationAt(toImgXf(mouseX), toImgYf(mouseY)) : null;
		if (hover != null && hover != selected) {
			if (hover.hasEndpoints()) {
				float[] p = hover.absolutePoints();
				if (p.length >= 4) Ui.line(g, toScreenX(p[0]), toScreenY(p[1]), toScreenX(p[2]), toScreenY(p[3]), 1.0F, 0x88FFFFFF);
			} else drawBoxOutline(g, hover, 2, 1.0F, 0x88FFFFFF);
		}

		TextAnnotation a = selected;
		if (a == null || !textMode) return;
		List<Handle> handles = handles();
		if (!a.hasEndpoints()) drawBoxOutline(g, a, 3, 1.0F, Theme.ACCENT_HOVER);
		// The handle being dragged stays highlighted even when the cursor drifts off it.
		int hot = grab == Grab.RESIZE ? resizeCorner
				: grab == Grab.ROTATE ? HANDLE_ROTATE
				: grab == Grab.ENDPOINT ? HANDLE_START + endpointIndex : overResizeHandle(mouseX, mouseY);
		for (Handle h : handles) {
			int hx = Math.round(h.x());
			int hy = Math.round(h.y());
			boolean isHot = h.kind() == hot;
			if (h.kind() == HANDLE_ROTATE) {
				Rectangle b = a.box();
				double[] top = a.toWorld(b.x + b.width / 2.0, b.y - 3.0F / canvasScale);
				Ui.line(g, toScreenX((float) top[0]), toScreenY((float) top[1]), h.x(), h.y(), 1.0F, Theme.ACCENT_HOVER);
				Ui.circle(g, hx, hy, isHot ? 6 : 5, Theme.ACCENT);
				Ui.icon(g, Icon.ROTATE, hx - 3, hy - 3, 7, 0xFFFFFFFF);
			} else if (h.kind() >= HANDLE_START) {
				Ui.circle(g, hx, hy, isHot ? 5 : 4, Theme.ACCENT);
				Ui.circle(g, hx, hy, isHot ? 3 : 2, 0xFFFFFFFF);
			} else {
				int r = isHot ? 4 : 3;
				Ui.rect(g, hx - r, hy - r, r * 2 + 1, r * 2 + 1, 2, isHot ? Theme.ACCENT : 0xFFFFFFFF);
				Ui.border(g, hx - r, hy - r, r * 2 + 1, r * 2 + 1, 2, isHot ? 0xFFFFFFFF : Theme.ACCENT);
			}
		}

		// Live readout: degrees while turning, size while growing.
		String readout = switch (grab) {
			case RESIZE -> a.isShape() ? (a.shapeW + " × " + a.shapeH) : (a.size + "px");
			case ROTATE -> Math.round(a.rotation) + "°";
			default -> null;
		};
		if (readout != null) {
			Component label = Theme.bold(readout);
			int sw = font.width(label) + 10;
			Ui.rect(g, mouseX + 12, mouseY + 10, sw, 13, 6, 0xE011171C);
			Ui.text(g, font, label, mouseX + 17, mouseY + 13, 0xFFFFFFFF);
		}
		if (a.style == TextAnnotation.Style.BUBBLE) {
			double[] tip = a.toWorld(a.tailX(), a.tailY());
			int tx = Math.round(toScreenX((float) tip[0]));
			int ty = Math.round(toScreenY((float) tip[1]));
			boolean tailHot = overTailHandle(mouseX, mouseY) || grab == Grab.TAIL;
			Ui.circle(g, tx, ty, tailHot ? 5 : 4, Theme.ACCENT);
			Ui.circle(g, tx, ty, tailHot ? 3 : 2, 0xFFFFFFFF);
		}
		if (editingText) {
			if (selectAllText) {
				// An axis-aligned fill only works unrotated; rotated objects get the box outline instead.
				if (a.rotation == 0) {
					int[] box = selectedScreenBox();
					Ui.rect(g, box[0], box[1], box[2], box[3], 3, Theme.withAlpha(Theme.ACCENT, 85));
				} else {
					drawBoxOutline(g, a, 0, 2.0F, Theme.withAlpha(Theme.ACCENT, 170));
				}
			} else if (System.currentTimeMillis() / 530 % 2 == 0) { // blinking caret
				// The caret toggles every 530 ms.
				float[] c = a.caret(caret);
				// The caret line runs from 12% to 88% of c[2] below the caret's top, mapped
				// through the rotation.
				double[] top = a.toWorld(c[0], c[1] + c[2] * 0.12F);
				double[] bottom = a.toWorld(c[0], c[1] + c[2] * 0.88F);
				Ui.line(g, toScreenX((float) top[0]), toScreenY((float) top[1]),
						toScreenX((float) bottom[0]), toScreenY((float) bottom[1]), 1.0F, Theme.ACCENT_HOVER);
			}
		}
	}

	/** Transient zoom readout, centred over the viewport. */
	private void renderZoomBadge(GuiGraphicsExtractor g) {
		long age = System.currentTimeMillis() - zoomChangedAt;
		// A zoomChangedAt of 0 means no zoom has happened yet. The badge is fully shown for 700
		// ms, then fades out over 400 ms.
		if (zoomChangedAt == 0 || age > 1100) return;
		float a = age < 700 ? 1.0F : 1.0F - (age - 700) / 400.0F;
		Component label = Theme.title(zoomLabel());
		int w = font.width(label) + 24;
		int h = 26;
		int x = vpX + (vpW - w) / 2;
		int y = vpY + (vpH - h) / 2;
		g.nextStratum();
		Ui.rect(g, x, y, w, h, 13, Theme.fade(0xD011171C, a));
		Ui.border(g, x, y, w, h, 13, Theme.fade(0x33FFFFFF, a));
		Ui.text(g, font, label, x + 12, y + 8, Theme.fade(0xFFFFFFFF, a));
	}

	/** A brief centred toast, eased in and faded out over ~1.8s + 0.4s. */
	private void renderFlash(GuiGraphicsExtractor g) {
		if (flashText == null) return;
		long age = System.currentTimeMillis() - flashAt;
		if (age > 2200) {
			flashText = null;
			return;
		}
		// The toast eases in over 200 ms while sliding down 6 px, holds until 1.8 s, and fades
		// over the last 400 ms.
		float in = Anim.easeOut(age / 200.0F);
		float out = age > 1800 ? 1.0F - (age - 1800) / 400.0F : 1.0F;
		float a = Math.max(0, Math.min(in, out));
		Component text = Theme.bold(flashText);
		int w = font.width(text) + 12 + 16;
		int h = 20;
		int x = (width - w) / 2;
		int y = BAR_H + MARGIN + 8 + Math.round((1 - in) * -6);
		g.nextStratum();
		Ui.panel(g, x, y, w, h, h / 2, Theme.fade(Theme.POPUP, a));
		int accent = flashOk ? 0xFF46A758 : Theme.DANGER;
		Ui.icon(g, flashOk ? Icon.CHECK : Icon.CLOSE, x + 8, y + 6, 8, Theme.fade(accent, a));
		Ui.text(g, font, text, x + 20, y + 6, Theme.fade(Theme.TEXT, a));
	}

	// Drag previews -----------------------------------------------------------

	private void drawDragPreview(GuiGraphicsExtractor g) {
		float sx0 = toScreenX(startImgX);
		float sy0 = toScreenY(startImgY);
		float sx1 = toScreenX(curImgX);
		float sy1 = toScreenY(curImgY);
		// The stroke is at least 1 screen pixel even when zoomed far out.
		float stroke = Math.max(1.0F, thicknessPx() * canvasScale);
		int c = color;
		int x = Math.round(Math.min(sx0, sx1));
		int y = Math.round(Math.min(sy0, sy1));
		int w = Math.round(Math.abs(sx1 - sx0));
		int h = Math.round(Math.abs(sy1 - sy0));

		switch (tool) {
			case PENCIL -> {
				int dot = Math.max(1, Math.round(stroke / 2.0F));
				float px = 0;
				float py = 0;
				for (int i = 0; i < strokePoints.size(); i++) {
					int[] p = strokePoints.get(i);
					float qx = toScreenX(p[0] + 0.5F);
					float qy = toScreenY(p[1] + 0.5F);
					if (i > 0) Ui.line(g, px, py, qx, qy, stroke, c);
					if (stroke >= 3) Ui.circle(g, Math.round(qx), Math.round(qy), dot, c);
					px = qx;
					py = qy;
				}
			}
			case LINE -> Ui.line(g, sx0, sy0, sx1, sy1, stroke, c);
			case ARROW -> {
				Ui.line(g, sx0, sy0, sx1, sy1, stroke, c);
				double angle = Math.atan2(sy1 - sy0, sx1 - sx0);
				// The arrow head is 3.2 × thickness, at least 10 image pixels long, with sides 28°
				// off the shaft.
				float head = (float) Math.max(10, thicknessPx() * 3.2) * canvasScale;
				double spread = Math.toRadians(28);
				Ui.line(g, sx1, sy1, (float) (sx1 - head * Math.cos(angle - spread)), (float) (sy1 - head * Math.sin(angle - spread)), stroke, c);
				Ui.line(g, sx1, sy1, (float) (sx1 - head * Math.cos(angle + spread)), (float) (sy1 - head * Math.sin(angle + spread)), stroke, c);
			}
			case SHAPE -> {
				if (shapeFill) Ui.rect(g, x, y, w, h, 0, Theme.withAlpha(c, 48));
				// The same path() the committed shape renders through, just on-screen,
				// so the preview can't drift from the result.
				PathIterator it = Shapes.path(shapeStyle, x, y, w, h)
						.getPathIterator(null, 0.5);
				float[] seg = new float[6];
				float px = 0;
				float py = 0;
				float mx0 = 0;
				float my0 = 0;
				while (!it.isDone()) {
					switch (it.currentSegment(seg)) {
						case PathIterator.SEG_MOVETO -> { mx0 = px = seg[0]; my0 = py = seg[1]; }
						case PathIterator.SEG_LINETO -> {
							Ui.line(g, px, py, seg[0], seg[1], stroke, c);
							px = seg[0];
							py = seg[1];
						}
						case PathIterator.SEG_CLOSE -> {
							Ui.line(g, px, py, mx0, my0, stroke, c);
							px = mx0;
							py = my0;
						}
						default -> {}
					}
					it.next();
				}
			}
			case HIGHLIGHT -> {
				int cx0 = canvasX;
				int cy0 = canvasY;
				int cx1 = canvasX + canvasW;
				int cy1 = canvasY + canvasH;
				int shade = 0x96000000;
				// Four fills shade everything outside the dragged box and leave the box itself
				// clear.
				g.fill(cx0, cy0, cx1, y, shade);
				g.fill(cx0, y + h, cx1, cy1, shade);
				g.fill(cx0, y, x, y + h, shade);
				g.fill(x + w, y, cx1, y + h, shade);
				Ui.border(g, x, y, w, h, 4, 0xCCFFFFFF);
			}
			case BLUR -> {
				Ui.rect(g, x, y, w, h, 3, Theme.withAlpha(Theme.ACCENT, 64));
				Ui.border(g, x, y, w, h, 3, Theme.ACCENT_HOVER);
				Component label = Theme.bold(blurMode.label + "  ·  " + blurStrength);
				int lw = font.width(label) + 10;
				if (w >= lw + 4 && h >= 18) {
					Ui.rect(g, x + 3, y + 3, lw, 13, 3, Theme.ACCENT);
					Ui.text(g, font, label, x + 8, y + 5, Theme.TEXT_ON_ACCENT);
				}
			}
			case CROP -> {
				int cx0 = canvasX;
				int cy0 = canvasY;
				int cx1 = canvasX + canvasW;
				int cy1 = canvasY + canvasH;
				int shade = 0x99000000;
				// The same four-fill shading as the highlight preview, with thirds guides drawn
				// inside the box.
				g.fill(cx0, cy0, cx1, y, shade);
				g.fill(cx0, y + h, cx1, cy1, shade);
				g.fill(cx0, y, x, y + h, shade);
				g.fill(x + w, y, cx1, y + h, shade);
				Ui.hline(g, x, y + h / 3, w, 0x55FFFFFF);
				Ui.hline(g, x, y + h * 2 / 3, w, 0x55FFFFFF);
				Ui.vline(g, x + w / 3, y, h, 0x55FFFFFF);
				Ui.vline(g, x + w * 2 / 3, y, h, 0x55FFFFFF);
				Ui.border(g, x, y, w, h, 0, 0xFFFFFFFF);
			}
			case SELECT, TEXT, STEP -> {}
		}
	}

	/** A stroke-size preset; the active size sits in a tinted cell. */
	private final class ThicknessButton extends AbstractWidget {
		private final int index;
		private final Anim hover = new Anim(0.0F);

		ThicknessButton(int x, int y, int w, int h, int index) {
			super(x, y, w, h, Component.literal(THICKNESS[index] + "px"));
			this.index = index;
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			setThickness(THICKNESS[index]);
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
			boolean selected = thickness == THICKNESS[index];
			float t = hover.to(isHovered() ? 1.0F : 0.0F, 18.0F);
			int bg = selected ? Theme.withAlpha(Theme.ACCENT, 64)
					: Theme.mix(Theme.HOVER_TINT & 0x00FFFFFF, Theme.HOVER_TINT, t);
			Ui.rect(g, getX(), getY(), getWidth(), getHeight(), 4, bg);
			if (selected) Ui.border(g, getX(), getY(), getWidth(), getHeight(), 4, Theme.withAlpha(Theme.ACCENT, 0xCC));

			// Dot radii for the four presets are 1, 2, 4 and 6.
			int r = 1 + index + (index >= 2 ? index - 1 : 0);
			int dotColor = selected ? 0xFFFFFFFF : Theme.mix(Theme.TEXT_DIM, Theme.TEXT, t);
			Ui.circle(g, getX() + getWidth() / 2, getY() + getHeight() / 2, r, dotColor);
			if (isHovered()) {
				Ui.pointer(g);
				Ui.tooltip("Size " + (index + 1) + "  ·  " + THICKNESS[index] + "px  (" + (index + 1) + ")");
			}
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}

	/** Continuous stroke size, alongside the dock's fixed presets. */
	private final class SizeSlider extends AbstractWidget {
		private static final int LABEL_W = 26;

		SizeSlider(int x, int y, int w, int h) {
			super(x, y, w, h, Component.literal("Size"));
		}

		private int trackX() {
			return getX() + 5;
		}

		private int trackW() {
			// The track leaves 5 px at each end and LABEL_W for the value chip.
			return getWidth() - LABEL_W - 5 - 5;
		}

		private void setFrom(double mouseX) {
			float t = UiSlider.valueAt(mouseX, trackX(), trackW());
			// Example: the middle of the track, t = 0.5, gives 1 + 0.25 × 47 ≈ 13 px.
			setThickness(Math.round(MIN_THICKNESS + t * t * (MAX_THICKNESS - MIN_THICKNESS)));
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			setFrom(event.x());
		}

		@Override
		protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
			setFrom(event.x());
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
			// Quadratic mapping gives finer control at the low end.
			float t = (float) Math.sqrt((thickness - MIN_THICKNESS) / (float) (MAX_THICKNESS - MIN_THICKNESS));
			UiSlider.render(g, trackX(), getY() + (getHeight() - 12) / 2, trackW(), t, isHovered(), 1.0F);

			Component value = Theme.bold(thickness + "px");
			int lx = getX() + getWidth() - LABEL_W;
			Ui.rect(g, lx, getY() + 5, LABEL_W, getHeight() - 10, 3, Theme.CHIP);
			Ui.centeredText(g, font, value, lx + LABEL_W / 2, getY() + (getHeight() - 8) / 2, Theme.TEXT);
			if (isHovered()) {
				Ui.pointer(g);
				Ui.tooltip("Stroke size  ([ / ])");
			}
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}

	/** The colour trigger: the swatch itself, filled with the live colour. */
	private final class ColorButton extends AbstractWidget {
		private final Anim hover = new Anim(0.0F);

		ColorButton(int x, int y, int size) {
			super(x, y, size, size, Component.literal("Color"));
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			toggleColorPicker();
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
			boolean open = popover instanceof ColorPicker;
			float t = hover.to(isHovered() || open ? 1.0F : 0.0F, 18.0F);
			int x = getX();
			int y = getY();
			int s = getWidth();
			Ui.rect(g, x, y, s, s, 4, Theme.mix(Theme.HOVER_TINT & 0x00FFFFFF, Theme.HOVER_TINT, t));
			int cx = x + s / 2;
			int cy = y + s / 2;
			int c = color;
			if (open) Ui.circle(g, cx, cy, 9, Theme.ACCENT);
			// Checkerboard behind translucent colours.
			Ui.circle(g, cx, cy, 8, Theme.CHECKER_B);
			if ((c >>> 24) < 255) Ui.circle(g, cx, cy, 7, Theme.CHECKER_A);
			Ui.circle(g, cx, cy, 7, c);
			Ui.border(g, cx - 7, cy - 7, 14, 14, 7, Theme.BORDER_STRONG);
			if (isHovered()) {
				Ui.pointer(g);
				if (!open) Ui.tooltip("Colour  ·  #" + String.format("%06X", c & 0xFFFFFF));
			}
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}
}
