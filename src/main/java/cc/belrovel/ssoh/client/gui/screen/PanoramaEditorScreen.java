package cc.belrovel.ssoh.client.gui.screen;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.capture.Panoramas;
import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;
import cc.belrovel.ssoh.client.gui.widget.FilterOptions;
import cc.belrovel.ssoh.client.gui.widget.Popover;
import cc.belrovel.ssoh.client.gui.widget.UiButton;
import cc.belrovel.ssoh.client.util.FastImages;
import cc.belrovel.ssoh.client.util.ImageFilter;
import cc.belrovel.ssoh.client.util.TextureCache;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Panorama;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.PanoramaRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Full-screen panorama viewer. Renders the six faces as the actual skybox (the vanilla {@link Panorama}
 * cubemap), with filters applied live to all faces at once and saved back to disk when you click <b>Save</b>.
 *
 * <p>The view pans like the title screen and can be dragged with the right mouse button.
 * Panoramas used as the title screen are marked as such and can be set as the title screen from here too.
 */
public class PanoramaEditorScreen extends Screen {
    private static final int MARGIN = 10;
    private static final int BAR_H = 26;
    private static final int DOCK_H = 32;
    private static final int DOCK_ITEM = 24;
    /** Filters are previewed on small square faces for speed; saving always uses the original faces. */
    private static final int PREVIEW_SIZE = 512;

    /**
     * The six faces are read from this file in loadFaces and written back to it by save.
     */
    private final File panorama;
    private final @Nullable Screen parent;

    private final Anim appear = new Anim(0f);

    private BufferedImage @Nullable [] faces;
    /** The low-res faces that filters are previewed on. */
    private BufferedImage @Nullable [] previewBase;
    private boolean loadFailed;

    private boolean saving;
    private boolean saveFailed;
    private final ImageFilter filter = new ImageFilter();
    private final AtomicInteger previewGeneration = new AtomicInteger();

    private float yaw;
    private boolean autoRotate = true;
    private boolean dragging;
    private long lastFrame = System.nanoTime();

    private @Nullable Popover popover;

    private UiButton filtersButton;
    private UiButton saveButton;
    private UiButton titleButton;
    private int titleW;
    private int rightBarX;
    private int dockX;
    private int dockY;
    private int dockW;

    public PanoramaEditorScreen(File panorama, @Nullable Screen parent) {
        super(Component.literal("Panorama"));
        this.panorama = panorama;
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init can run more than once. The faces load only once, and a failed load is never
        // retried.
        if (faces == null && !loadFailed) loadFaces();
        buildWidgets();
    }

    /**
     * Loads the six faces off the render thread and builds the low-res preview faces. Any failure
     * marks the load as failed.
     */
    private void loadFaces() {
        // Exceptions are caught inside and turned into a null result, so the completion step below
        // always runs.
        CompletableFuture.supplyAsync(() -> {
                    try {
                        BufferedImage[] full = new BufferedImage[6];
                        BufferedImage[] small = new BufferedImage[6];
                        // The full faces are kept for saving; the small ones are what gets shown.
                        for (int i = 0; i < 6; i++) {
                            full[i] = ImageIO.read(Panoramas.face(panorama, i));
                            small[i] = Panoramas.thumbnailFace(full[i], PREVIEW_SIZE);
                        }
                        return new BufferedImage[][]{full, small};
                    } catch (Exception e) {
                        ScreenShotingOverhaul.LOGGER.warn("Failed to load panorama {}", panorama, e);
                        return null;
                    }
                }).thenAccept(result -> minecraft.execute(() -> {
                    // This runs on the render thread, so the fields are never set while a frame is
                    // being built.
                    if (result == null) {
                        loadFailed = true;
                        return;
                    }
                    faces = result[0];
                    previewBase = result[1];
                    // Show the unfiltered preview faces right away, unless the screen has closed
                    // meanwhile: a preview set then would stay on the title screen.
                    if (minecraft.gui.screen() == this) {
                        Panoramas.setPreview(previewBase);
                        // A filter chosen while loading had no faces to preview on yet.
                        if (!filter.isIdentity()) requestPreview();
                    }
                }));
    }

    private void buildWidgets() {
        clearWidgets();

        int by = MARGIN + 3;
        addRenderableWidget(new UiButton(font, MARGIN + 3, by, 20, 20, this::onClose)
                .icon(Icon.BACK).variant(UiButton.Variant.GHOST).tooltip("Back"));

        // The width adds up the back button (3 + 20), a 6 px gap, the name, 8 px, the 360° badge
        // and 10 px of padding. It must match the offsets used in extractRenderState.
        titleW = 3 + 20 + 6 + font.width(Theme.bold(panorama.getName())) + 8
                + font.width(Theme.bold("360°")) + 10 + MARGIN;

        int saveW = 62;
        int cancelW = 52;
        int titleBtnW = font.width(Theme.bold("Use on title screen")) + 12 + 16;
        // The buttons are laid out right to left: Save, then Cancel 4 px to its left, then the
        // title button 9 px further left.
        int x = width - MARGIN - 3 - saveW;
        saveButton = addRenderableWidget(new UiButton(font, x, by, saveW, 20, this::save)
                .icon(Icon.SAVE).iconSize(10).label("Save").variant(UiButton.Variant.PRIMARY)
                .tooltip("Apply the filter to all six faces"));

        x -= cancelW + 4;
        addRenderableWidget(new UiButton(font, x, by, cancelW, 20, this::onClose)
                .label("Cancel").variant(UiButton.Variant.GHOST));

        x -= titleBtnW + 9;
        titleButton = addRenderableWidget(new UiButton(font, x, by, titleBtnW, 20, this::useOnTitleScreen)
                .icon(Icon.IMAGE).iconSize(10).label("Use on title screen").variant(UiButton.Variant.SECONDARY));

        rightBarX = x - 3;

        // The width is 4 + 24 + 2 + 24 + 13 + 24 + 4 = 95. The 13 px gap before the filter button
        // holds the divider drawn in extractRenderState.
        dockW = DOCK_ITEM * 3 + 23;
        dockX = (width - dockW) / 2;
        dockY = height - MARGIN - DOCK_H;
        int iy = dockY + 4;
        int dx = dockX + 4;
        addRenderableWidget(new UiButton(font, dx, iy, DOCK_ITEM, DOCK_ITEM, () -> {})
                .icon(Icon.DRAG).variant(UiButton.Variant.GHOST).selected(() -> true)
                .tooltip("Drag anywhere to look around"));
        dx += DOCK_ITEM + 2;
        addRenderableWidget(new UiButton(font, dx, iy, DOCK_ITEM, DOCK_ITEM, () -> autoRotate = !autoRotate)
                .icon(Icon.REDO).variant(UiButton.Variant.GHOST).selected(() -> autoRotate)
                .tooltip("Auto-rotate like the title screen"));
        dx += DOCK_ITEM + 13;
        filtersButton = addRenderableWidget(new UiButton(font, dx, iy, DOCK_ITEM, DOCK_ITEM, this::toggleFilters)
                .icon(Icon.FILTER).variant(UiButton.Variant.GHOST).selected(() -> popover instanceof FilterOptions)
                .tooltip("Filters (apply to all six faces)"));
    }

    @Override
    protected void repositionElements() {
        buildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void toggleFilters() {
        if (popover != null) {
            popover = null;
            return;
        }
        FilterOptions options = new FilterOptions(font, filter, this::requestPreview, () -> popover = null);
        // Placed above the dock with a MARGIN gap. Its height is read only after construction.
        options.setPosition(filtersButton.getX() + filtersButton.getWidth() / 2 - 82, dockY - options.height() - MARGIN);
        this.popover = options;
    }

    /**
     * Filters the low-res preview off the render thread and shows it in the skybox. Each request
     * bumps a generation so slider drags only ever show the latest settings; superseded frames are
     * discarded before they are shown.
     */
    private void requestPreview() {
        BufferedImage[] base = previewBase;
        if (base == null) return;
        int generation = previewGeneration.incrementAndGet();
        // A snapshot of the settings, so slider changes on the render thread can't change what the
        // worker is applying.
        ImageFilter f = filter.copy();
        FastImages.PREVIEW_WORKER.execute(() -> {
            // This skips the work entirely if a newer request arrived while this one was queued.
            if (generation != previewGeneration.get()) return;
            BufferedImage[] filtered = new BufferedImage[6];
            NativeImage[] prepared = new NativeImage[6];
            for (int i = 0; i < 6; i++) {
                // With an identity filter the base face is reused as is.
                filtered[i] = f.isIdentity() ? base[i] : f.apply(base[i]);
                prepared[i] = FastImages.toNative(filtered[i]);
                if (generation != previewGeneration.get()) {
                    // Only the native images are closed. The BufferedImages stay with the garbage
                    // collector.
                    for (int j = 0; j <= i; j++) prepared[j].close();
                    return;
                }
            }
            minecraft.execute(() -> {
                if (generation != previewGeneration.get()) {
                    for (NativeImage image : prepared) image.close();
                    return;
                }
                // From here on, this screen does not close the prepared native images.
                Panoramas.setPreview(filtered, prepared);
            });
        });
    }

    private void useOnTitleScreen() {
        Panoramas.setActive(panorama);
    }

    /** Bakes the filter into all six cube faces and overwrites the files. Does nothing while identity. */
    private void save() {
        // Saving an identity filter would rewrite the same pixels, so it is skipped.
        if (faces == null || saving || filter.isIdentity()) return;
        // This flag blocks onClose, so the screen stays open until the write is done.
        saving = true;
        saveFailed = false;
        // The full-resolution faces are saved, never the preview ones.
        BufferedImage[] source = faces;
        ImageFilter f = filter.copy();
        // The completion step always runs and clears the flag. It closes the screen only when the
        // write succeeded; after a failure the screen stays open with the edits.
        CompletableFuture.runAsync(() -> {
                    try {
                        BufferedImage[] out = new BufferedImage[6];
                        for (int i = 0; i < 6; i++) out[i] = f.apply(source[i]);
                        Panoramas.saveFaces(panorama, out);
                    } catch (Exception e) {
                        ScreenShotingOverhaul.LOGGER.warn("Failed to save panorama {}", panorama, e);
                        saveFailed = true;
                    }
                })
                .thenRun(() -> minecraft.execute(() -> {
                    // Drop the cached preview, which still shows the unfiltered look.
                    TextureCache.invalidate(Panoramas.preview(panorama));
                    // If this panorama is the title backdrop, reload it there too.
                    if (Panoramas.isActive(panorama)) Panoramas.refreshTitle();
                    // The flag must be cleared before onClose, which returns early while saving.
                    saving = false;
                    if (!saveFailed) onClose();
                }));
    }

    @Override
    public void onClose() {
        // Back, Cancel and Escape all do nothing while saving is in progress.
        if (saving) return;
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // The preview belongs to this screen; a filtered preview still in flight is discarded.
        previewGeneration.incrementAndGet();
        Panoramas.clearPreview();
        super.removed();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (popover != null) {
            // The popover gets the click first. A click outside it closes it, except on the
            // filters button, whose own toggle handles it.
            if (popover.mouseClicked(event.x(), event.y())) return true;
            if (!filtersButton.isMouseOver(event.x(), event.y())) popover = null;
        }
        if (super.mouseClicked(event, doubleClick)) return true;
        // Button 1 is the right mouse button. A click no widget consumed starts a drag.
        if (event.button() == 1) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (popover != null && popover.isDragging()) return popover.mouseDragged(event.x(), event.y());
        if (dragging) {
            // The view turns 0.35° per pixel of drag, so a 100 px drag turns it 35°. wrapDegrees
            // keeps yaw within one turn.
            yaw = Mth.wrapDegrees(yaw + (float) dragX * 0.35f);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (popover != null && popover.mouseReleased()) return true;
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (popover != null && popover.keyPressed(event)) return true;
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (faces == null) {
            // Nothing to draw yet — keep the screen dark.
            g.fill(0, 0, width, height, 0xFF000000);
            return;
        }
        // The vanilla panorama renderer reads yaw from this render state every frame.
        minecraft.gameRenderer.gameRenderState().guiRenderState.panoramaRenderState = new PanoramaRenderState(yaw);
        g.blit(RenderPipelines.GUI_TEXTURED, Panorama.PANORAMA_OVERLAY, 0, 0, 0, 0, width, height, 16, 128, 16, 128);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Theme.sync();
        // The value eases from 0 to 1 and fades in every panel below.
        float f = appear.to(1f, 14f);
        long now = System.nanoTime();
        // dt is capped at 0.1 s, so a stalled frame can't jump the rotation. At 2° per second, a
        // full turn takes 180 s.
        float dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        if (autoRotate && !dragging) yaw = Mth.wrapDegrees(yaw + dt * 2.0f);

        saveButton.active = faces != null && !filter.isIdentity() && !saving;
        boolean onTitle = Panoramas.isActive(panorama);
        titleButton.active = !onTitle;

        Ui.panel(g, MARGIN, MARGIN, titleW, BAR_H, 7, Theme.fade(Theme.GLASS, f));
        int textY = MARGIN + 9;
        int nameX = MARGIN + 3 + 20 + 6;
        Component name = Theme.bold(panorama.getName());
        Ui.text(g, font, name, nameX, textY, Theme.fade(Theme.TEXT, f));
        Ui.badge360(g, font, nameX + font.width(name) + 8, MARGIN + 7, f);

        Ui.panel(g, rightBarX, MARGIN, width - MARGIN - rightBarX, BAR_H, 7, Theme.fade(Theme.GLASS, f));
        // This divider sits in the 9 px gap between the title button and Cancel.
        Ui.vline(g, titleButton.getX() + titleButton.getWidth() + 4, MARGIN + 6, BAR_H - 12, Theme.fade(Theme.BORDER, f));

        Ui.panel(g, dockX, dockY, dockW, DOCK_H, 10, Theme.fade(Theme.GLASS, f));
        // The divider lands at dockX + 60, inside the 13 px gap after the second dock item, which
        // ends at dockX + 54.
        Ui.vline(g, dockX + 4 + DOCK_ITEM * 2 + 2 + 6, dockY + 8, DOCK_H - 16, Theme.fade(Theme.BORDER, f));

        String status;
        if (loadFailed) status = "Couldn't load this panorama";
        else if (faces == null) status = "Loading panorama…";
        else if (saving) status = "Saving all six faces…";
        else if (saveFailed) status = "Couldn't save this panorama";
        else if (onTitle) status = "This is your title screen  ·  drag to look around";
        else status = "Title screen preview  ·  drag to look around";

        Component statusText = Theme.bold(status);
        int sw = font.width(statusText) + 24;
        int sx = (width - sw) / 2;
        int sy = MARGIN + BAR_H + 8;
        Ui.panel(g, sx, sy, sw, 20, 10, Theme.fade(Theme.GLASS, f));
        boolean check = onTitle && faces != null && !saving && !saveFailed;
        if (check) {
            Ui.icon(g, Icon.CHECK, sx + 8, sy + 6, 8, Theme.fade(0xFF46A758, f));
        }
        // The text shifts right by 7 px to make room for the check icon.
        Ui.text(g, font, statusText, sx + (check ? 19 : 12), sy + 6, Theme.fade(Theme.TEXT, f));

        // The resize cursor shows only over the skybox itself, or while dragging.
        boolean overUi = mouseY < MARGIN + BAR_H + 30
                || Ui.inside(mouseX, mouseY, dockX, dockY, dockW, DOCK_H)
                || (popover != null && popover.contains(mouseX, mouseY));
        // The band checked above is 66 px tall (10 + 26 + 30). It covers both bars and the status
        // pill, which sits at y 44 to 64.
        if (dragging || !overUi) g.requestCursor(CursorTypes.RESIZE_EW);

        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (popover != null) {
            // The popover goes on a new stratum so it draws above the widgets. Tooltips are shown
            // only when no popover is open.
            g.nextStratum();
            popover.render(g, mouseX, mouseY);
        } else {
            Ui.flushTooltip(g, font, mouseX, mouseY);
        }
    }
}
