package cc.belrovel.ssoh.client.capture;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.mixin.WindowInvoker;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;

/**
 * Renders the world at a higher resolution than the window by resizing the main
 * framebuffer, then writing what was just drawn to a file.
 */
public final class OffscreenCapture {

    /**
     * Largest side a capture is rendered at.
     */
    private static final int MAX_SIDE = 16384;

    private OffscreenCapture() {
    }

    /**
     * Renders one frame at {@code scale} times the window size, capped at
     * {@link #MAX_SIDE}, and saves it.
     */
    public static void highRes(int scale, File gameDir, String name) {
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        // Each side is capped on its own, so the aspect ratio can change. For example, 1920x1080
        // at scale 10 gives 16384x10800 rather than 19200x10800.
        int w = Math.min(MAX_SIDE, window.getWidth() * scale);
        int h = Math.min(MAX_SIDE, window.getHeight() * scale);

        render(w, h, () -> Screenshot.grab(gameDir, name, mc.gameRenderer.mainRenderTarget(), 1, message -> {
        }), false);
    }

    // Yaw and pitch offsets of the six cube map faces, in file order.
    private static final float[][] FACES = {
            {0f, 0f},    // front
            {90f, 0f},   // right
            {180f, 0f},  // back
            {-90f, 0f},  // left
            {0f, -90f},  // up
            {0f, 90f},   // down
    };

    /**
     * Renders the six faces of a cube map at the player's current position.
     */
    public static void panorama(int faceSize, File gameDir) {
        Minecraft mc = Minecraft.getInstance();
        // Render at least 4096 pixels per side, then downscale to the face size.
        int renderSize = Math.max(faceSize, 4096);
        // Integer division. Face size 1024 renders at 4096 with downscale 4. Face size 1500 gives
        // 4096 / 1500 = 2. Sizes above 4096 render at their own size with downscale 1.
        int downscale = Math.max(1, renderSize / faceSize);
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }

        // Both the current and previous-tick rotations are saved, because every face overwrites
        // both and the finally block must put all four back.
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        float yawO = player.yRotO;
        float pitchO = player.xRotO;

        mc.gameRenderer.mainCamera().enablePanoramicMode();
        try {
            render(renderSize, renderSize, () -> {
                for (int i = 0; i < 6; i++) {
                    // Java's % keeps the sign of the left side, so 300 + 90 gives 30, but -200 -
                    // 90 stays at -290.
                    float faceYaw = (yaw + FACES[i][0]) % 360;
                    float facePitch = FACES[i][1];
                    player.setYRot(faceYaw);
                    player.setXRot(facePitch);
                    // The previous-tick rotation is set to match, so any blend between old and new
                    // rotation lands on this face's direction.
                    player.yRotO = faceYaw;
                    player.xRotO = facePitch;
                    renderFrame(mc);
                    Screenshot.grab(gameDir, "panorama_" + i + ".png", mc.gameRenderer.mainRenderTarget(),
                            downscale, message -> {
                            });
                }
            }, true);
        } finally {
            player.setYRot(yaw);
            player.setXRot(pitch);
            player.yRotO = yawO;
            player.xRotO = pitchO;
            mc.gameRenderer.mainCamera().disablePanoramicMode();
        }
    }

    private static void renderFrame(Minecraft mc) {
        mc.gameRenderer.update(DeltaTracker.ONE);
        mc.gameRenderer.extract(DeltaTracker.ONE, true);
        mc.gameRenderer.renderLevel();

        // Short pause before the frame is read back.
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Renders one offscreen frame at the given size.
     *
     * @param shootRendersItself whether {@code shoot} drives the frame itself,
     *     as a panorama does for each of its faces
     */
    private static void render(int w, int h, Runnable shoot, boolean shootRendersItself) {
        // Errors while rendering are logged, not thrown, so callers cannot tell a failed capture.
        // The block outline is always switched back on afterwards, whatever it was before.
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        RenderTarget target = mc.gameRenderer.mainRenderTarget();

        int oldW = window.getWidth();
        int oldH = window.getHeight();

        try {
            mc.gameRenderer.setRenderBlockOutline(false);

            // The window size is set before the target is resized, and the finally block restores
            // both in the same order, then refreshes the GUI.
            window.setWidth(w);
            window.setHeight(h);
            target.resize(w, h);

            if (!shootRendersItself) {
                // Render a frame at the new size before reading it back.
                renderFrame(mc);
            }
            shoot.run();
        } catch (RuntimeException e) {
            ScreenShotingOverhaul.LOGGER.error("Offscreen capture failed", e);
        } finally {
            mc.gameRenderer.setRenderBlockOutline(true);

            window.setWidth(oldW);
            window.setHeight(oldH);
            target.resize(oldW, oldH);
            notifyFramebufferRecreated(mc);
        }
    }

    /**
     * Notifies the window that the real framebuffer came back into play, so the
     * GUI is laid out against the window's size again.
     */
    public static void notifyFramebufferRecreated(Minecraft mc) {
        try {
            ((WindowInvoker) (Object) mc.getWindow()).ssoh$refreshFramebufferSize();
            mc.resizeGui();
        } catch (RuntimeException e) {
            ScreenShotingOverhaul.LOGGER.warn("Couldn't refresh the framebuffer after a capture", e);
        }
    }

    /**
     * A name that isn't already taken.
     */
    public static String freshName() {
        // Tries base.png, then base_1.png, base_2.png and so on. The name is only checked, not
        // reserved.
        File dir = ScreenshotFiles.directory();
        String base = Util.getFilenameFormattedDateTime();
        String name = base + ".png";
        int i = 1;
        while (new File(dir, name).exists()) {
            name = base + "_" + i + ".png";
            i++;
        }
        return name;
    }
}
