package cc.belrovel.ssoh.client.gui.screen;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.capture.CaptureInfo;
import cc.belrovel.ssoh.client.capture.ScreenshotFiles;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Drag-to-capture region selection, over a frozen frame.
 *
 * <p>Captures the <b>main render target</b> (not the window), so GUI scale and high-DPI setups don't
 * shift anything: the saved PNG is in the captured image's own pixel space.
 */
public class RegionCaptureScreen extends Screen {
    private static final Identifier FRAME = Identifier.fromNamespaceAndPath("screenshoting-overhaul", "region_capture/frame");

    private final int frameW;
    private final int frameH;
    private final BufferedImage frame;

    private boolean selecting;
    private double startX, startY, endX, endY;
    private boolean done;

    /** Freezes the current frame, then opens the selector on it. */
    public static void start() {
        Minecraft mc = Minecraft.getInstance();
        // The selector opens only in-world with no screen open.
        if (mc.gui.screen() != null || mc.level == null) return;
        CaptureInfo.markCapture();
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> mc.execute(() -> {
            // If another screen has opened meanwhile, don't replace it, and free the frame.
            if (mc.gui.screen() == null) mc.gui.setScreen(new RegionCaptureScreen(image));
            else image.close();
        }));
    }

    private RegionCaptureScreen(NativeImage image) {
        super(Component.literal("Capture region"));
        this.frameW = image.getWidth();
        this.frameH = image.getHeight();
        // Converted to AWT so the crop can be written with `ImageIO`.
        this.frame = new BufferedImage(frameW, frameH, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < frameH; y++) {
            // OR-ing in 0xFF000000 forces full alpha on every pixel of the copy.
            for (int x = 0; x < frameW; x++) frame.setRGB(x, y, image.getPixel(x, y) | 0xFF000000);
        }
        // The GPU copy adopts the screenshot's native image instead of making another one.
        Minecraft.getInstance().getTextureManager().register(FRAME, new DynamicTexture(() -> "ssoh_region_frame", image));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Releasing the registered texture frees the frozen frame's GPU copy when the screen
        // closes.
        Minecraft.getInstance().getTextureManager().release(FRAME);
        super.removed();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 starts a selection and button 3 cancels. Every other button is ignored.
        if (event.button() == 1) {
            selecting = true;
            startX = endX = event.x();
            startY = endY = event.y();
            return true;
        }
        if (event.button() == 3) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (selecting) {
            // The end point is clamped to the screen, so the selection never reaches past the
            // frame.
            endX = Math.max(0, Math.min(width, event.x()));
            endY = Math.max(0, Math.min(height, event.y()));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!selecting) return false;
        selecting = false;

        // Selections smaller than 4 pixels on either side are ignored.
        int[] r = selectionInFrame();
        // These sizes are in captured-image pixels, not GUI pixels.
        if (r[2] >= 4 && r[3] >= 4) capture(r[0], r[1], r[2], r[3]);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isConfirmation()) {
            // Enter captures the whole frame, even in the middle of a drag.
            capture(0, 0, frameW, frameH);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * The selection as {@code {x, y, w, h}} in captured-image pixels, clamped to the frame. GUI scale
     * cancels out in the ratio.
     */
    private int[] selectionInFrame() {
        // Example: a 1920 px frame on a 960 px-wide GUI gives sx = 2. A drag from 100.3 to 200.6
        // becomes x0 = 200 and x1 = ceil(401.2) = 402, so w = 202.
        double sx = (double) frameW / width;
        double sy = (double) frameH / height;
        // Floor for the start and ceil for the end widen the selection outward, so partly covered
        // pixels are kept.
        int x0 = (int) Math.floor(Math.min(startX, endX) * sx);
        int y0 = (int) Math.floor(Math.min(startY, endY) * sy);
        int x1 = (int) Math.ceil(Math.max(startX, endX) * sx);
        int y1 = (int) Math.ceil(Math.max(startY, endY) * sy);
        // The widened edges can overshoot the frame, so they are clamped back.
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        x1 = Math.min(frameW, x1);
        y1 = Math.min(frameH, y1);
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    private void capture(int x, int y, int w, int h) {
        // This makes capture one-shot, so a release followed by Enter can't save twice.
        if (done) return;
        done = true;
        // getSubimage shares the frame's pixels instead of copying them. The frame is not written
        // after construction.
        final BufferedImage region = frame.getSubimage(x, y, w, h);
        CompletableFuture.runAsync(() -> {
            try {
                File dir = ScreenshotFiles.directory();
                // Date-based name, with a numeric suffix if that file already exists.
                String base = Util.getFilenameFormattedDateTime();
                File out = new File(dir, base + ".png");
                int i = 1;
                while (out.exists()) {
                    out = new File(dir, base + "_" + i + ".png");
                    i++;
                }
                // Copied into an opaque image so the PNG has no alpha channel. Encoded in memory
                // and written in one go, so the watcher never reads it half-written.
                BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(region, 0, 0, null);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(copy, "png", png);
                Files.write(out.toPath(), png.toByteArray());
            } catch (Exception e) {
                ScreenShotingOverhaul.LOGGER.warn("Region capture failed", e);
            }
        });
        // The screen closes right away while the write continues in the background. A failure is
        // only logged.
        onClose();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The frozen frame stretched over the screen; dimming is drawn on top of it.
        g.blit(RenderPipelines.GUI_TEXTURED, FRAME, 0, 0, 0, 0, width, height, frameW, frameH, frameW, frameH);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Theme.sync();
        g.requestCursor(CursorTypes.CROSSHAIR);

        int dim = 0x66000000;
        // A move of 1 GUI pixel or less still counts as no selection, so the whole screen stays
        // dimmed.
        boolean hasSelection = selecting && (Math.abs(endX - startX) > 1 || Math.abs(endY - startY) > 1);

        if (hasSelection) {
            // Rounded GUI coordinates are used for drawing only. The size label uses the
            // frame-pixel selection.
            int x0 = (int) Math.round(Math.min(startX, endX));
            int y0 = (int) Math.round(Math.min(startY, endY));
            int x1 = (int) Math.round(Math.max(startX, endX));
            int y1 = (int) Math.round(Math.max(startY, endY));

            // Four panels around the selection, so the selected area shows the frozen frame undimmed.
            g.fill(0, 0, width, y0, dim);
            g.fill(0, y1, width, height, dim);
            g.fill(0, y0, x0, y1, dim);
            g.fill(x1, y0, width, y1, dim);
            Ui.border(g, x0, y0, x1 - x0, y1 - y0, 0, 0xFFFFFFFF);

            int[] r = selectionInFrame();
            Component size = Theme.bold(r[2] + " × " + r[3]);
            int sw = font.width(size) + 12;
            // The size label goes below and right of the selection, kept 4 px inside the right
            // edge and 18 px above the bottom.
            int sx = Math.min(width - sw - 4, x1 + 6);
            int sy = Math.min(height - 18, y1 + 6);
            Ui.rect(g, sx, sy, sw, 14, 7, 0xE011171C);
            Ui.text(g, font, size, sx + 6, sy + 3, 0xFFFFFFFF);
        } else {
            g.fill(0, 0, width, height, dim);
            // A crosshair while waiting for the drag.
            Ui.hline(g, 0, mouseY, width, 0x66FFFFFF);
            Ui.vline(g, mouseX, 0, height, 0x66FFFFFF);
        }

        if (!selecting) {
            Component hint = Theme.bold("Drag to capture an area   ·   Enter: whole screen   ·   Esc: cancel");
            int hw = font.width(hint) + 30;
            int hx = (width - hw) / 2;
            Ui.panel(g, hx, 12, hw, 22, 11, Theme.GLASS);
            Ui.icon(g, Icon.CROP, hx + 9, 17, 11, Theme.ACCENT_HOVER);
            Ui.text(g, font, hint, hx + 24, 19, Theme.TEXT);
        }

        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
