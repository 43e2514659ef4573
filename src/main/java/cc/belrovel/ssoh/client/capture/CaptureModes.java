package cc.belrovel.ssoh.client.capture;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.mixin.ContainerScreenAccess;
import cc.belrovel.ssoh.client.settings.Settings;
import cc.belrovel.ssoh.client.util.PanoramaAccess;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Extra capture modes: clean capture (HUD hidden), delayed screenshot timer,
 * and per-window capture.
 */
public final class CaptureModes {
    private CaptureModes() {
    }

    // --- Clean capture ---------------------------------------------------

    private static int cleanCountdown;
    /**
     * True only if this capture hid the HUD itself, so a HUD the player had already hidden stays
     * hidden afterwards.
     */
    private static boolean cleanRestoreHud;

    public static void startCleanCapture() {
        Minecraft mc = Minecraft.getInstance();
        // A non-zero countdown means a clean capture is already in flight.
        if (cleanCountdown > 0 || mc.level == null || mc.gui.screen() != null) {
            return; // only from gameplay - mid-capture or GUI open is ignored
        }
        CaptureInfo.markCapture();
        cleanRestoreHud = !mc.gui.hud.isHidden();
        if (cleanRestoreHud) {
            mc.gui.hud.toggle(); // HUD off
        }
        // tick takes it to 1, then to 0 on the next tick, which is when the grab runs.
        cleanCountdown = 2; // grab after two ticks so a frame without the HUD is rendered
    }

    // --- Screenshot timer --------------------------------------------------

    private static long timerEndsAt;
    private static int timerShootIn; // ticks until the shot fires

    /** Start a countdown, or cancel a running one / a pending shot. */
    public static void toggleTimer() {
        Minecraft mc = Minecraft.getInstance();
        // Idle only when both fields are clear. Any press during a countdown or the pending shot
        // cancels it.
        if (timerEndsAt == 0 && timerShootIn <= 0) {
            timerEndsAt = System.currentTimeMillis() + Settings.timerSeconds() * 1000L;
        } else {
            timerEndsAt = 0;
            timerShootIn = 0;
            mc.gui.hud.setOverlayMessage(Component.literal("Screenshot timer cancelled"), false);
        }
    }

    /** Seconds left in the running countdown, rounded up (0 when idle or shooting). */
    public static int timerSecondsLeft() {
        if (timerEndsAt == 0) {
            return 0;
        }
        long left = timerEndsAt - System.currentTimeMillis();
        // Rounds up: 1500 ms left shows 2, and 1 ms shows 1.
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    private static void tickTimer() {
        Minecraft mc = Minecraft.getInstance();
        if (timerEndsAt != 0 && System.currentTimeMillis() >= timerEndsAt) {
            timerEndsAt = 0;
            // Decremented to 2 in this same call, so the shot fires on the second tick after the
            // countdown expires.
            timerShootIn = 3;
        }
        if (timerShootIn > 0 && --timerShootIn == 0) {
            // When the clean path is taken, startCleanCapture marks the capture itself. Returning
            // here avoids a second grab.
            if (Settings.timerClean() && mc.level != null && mc.gui.screen() == null) {
                startCleanCapture(); // reuses the 2-tick delay
                return;
            }
            CaptureInfo.markCapture();
            if (Settings.highRes() && mc.level != null && mc.gui.screen() == null) {
                OffscreenCapture.highRes(Settings.highResScale(), mc.gameDirectory,
                        OffscreenCapture.freshName());
            } else {
                // The callback ignores the result message.
                Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> { });
            }
        }
    }

    // --- Per-tick update (timer, clean-capture grab and HUD restore) --

    public static void tick() {
        tickTimer();
        // Also restores the HUD in the same tick as the grab.
        if (cleanCountdown > 0 && --cleanCountdown == 0) {
            Minecraft mc = Minecraft.getInstance();
            try {
                if (Settings.highRes()) {
                    OffscreenCapture.highRes(Settings.highResScale(), mc.gameDirectory,
                            OffscreenCapture.freshName());
                } else {
                    Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> { });
                }
            } finally {
                // Restore the HUD even if the grab failed, so a broken capture never strands it hidden.
                if (cleanRestoreHud && mc.gui.hud.isHidden()) {
                    mc.gui.hud.toggle();
                }
            }
        }
    }

    /**
     * Re-entry guard: a nested call made while a high-res capture runs returns false, so the
     * regular path is used.
     */
    private static boolean inHighRes;

    /** Route the regular hotkey through high-res mode when it's enabled (and we're not already at it). */
    public static boolean tryHighResInsteadOfF2() {
        Minecraft mc = Minecraft.getInstance();
        if (inHighRes || !Settings.highRes() || mc.level == null || mc.gui.screen() != null) {
            return false;
        }
        inHighRes = true;
        try {
            OffscreenCapture.highRes(Settings.highResScale(), mc.gameDirectory,
                    OffscreenCapture.freshName());
        } finally {
            inHighRes = false;
        }
        return true;
    }

    // --- Per-window capture ----------------------------------------------

    /**
     * Capture just the open container's panel or, with no container, the whole screen.
     * The full frame is grabbed and then cropped; the crop is scaled by the real
     * framebuffer/GUI ratio, so it's sharp at any GUI scale.
     */
    public static void captureWindow(@Nullable Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        CaptureInfo.markCapture();
        // Read here on the calling thread, before the callback runs.
        int guiW = mc.getWindow().getGuiScaledWidth();

        // GUI-scaled crop rect (x, y, w, h), or null for the whole screen.
        int[] panel = null;
        if (screen instanceof AbstractContainerScreen<?> container) {
            ContainerScreenAccess access = (ContainerScreenAccess) container;
            // 3 GUI units on each side, which is 12 px at a scale of 4.
            int pad = 3; // a little breathing room around the frame
            panel = new int[]{
                    access.ssoh$leftPos() - pad,
                    access.ssoh$topPos() - pad,
                    access.ssoh$imageWidth() + pad * 2,
                    access.ssoh$imageHeight() + pad * 2
            };
        }
        final int[] region = panel;

        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            try {
                // Example: a 1920 px wide framebuffer with guiW 480 gives 4.0, so a panel at GUI x
                // 100 starts at pixel 400.
                double scale = image.getWidth() / (double) guiW; // framebuffer px per GUI unit
                int x = 0;
                int y = 0;
                int w = image.getWidth();
                int h = image.getHeight();
                if (region != null) {
                    // The origin is floored and the size is ceiled, then both are clamped to the
                    // image. If the clamp makes w or h zero or negative, the copy loop never runs
                    // and a blank 1x1 image is written.
                    x = Math.max(0, (int) Math.floor(region[0] * scale));
                    y = Math.max(0, (int) Math.floor(region[1] * scale));
                    w = Math.min(image.getWidth() - x, (int) Math.ceil(region[2] * scale));
                    h = Math.min(image.getHeight() - y, (int) Math.ceil(region[3] * scale));
                }
                // TYPE_INT_RGB drops any alpha channel.
                BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
                for (int py = 0; py < h; py++) {
                    for (int px = 0; px < w; px++) {
                        out.setRGB(px, py, image.getPixel(x + px, y + py));
                    }
                }
                // Encode and write the copied image off this thread. The PNG is encoded in memory
                // and written in one go, so the watcher never reads it half-written.
                CompletableFuture.runAsync(() -> {
                    try {
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        ImageIO.write(out, "png", png);
                        Files.write(new File(ScreenshotFiles.directory(), OffscreenCapture.freshName()).toPath(), png.toByteArray());
                    } catch (Exception e) {
                        ScreenShotingOverhaul.LOGGER.warn("Window capture failed", e);
                    }
                });
            } finally {
                image.close();
            }
        });
    }

    // --- Title-screen panorama start angle ----------------------------------

    private static @Nullable Screen lastMainMenu;

    /** On entering the main menu, reset the panorama spin to the preferred start angle. */
    public static void onScreenInit(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        // && binds tighter than ||, so a TitleScreen always counts. Other screens qualify only
        // with no level loaded and "MainMenu" in the class name.
        boolean mainMenu = screen instanceof TitleScreen
                || mc.level == null && screen.getClass().getSimpleName().contains("MainMenu");
        // Compared by identity, so re-initialising the same menu (for example on resize) doesn't
        // reset the spin again.
        if (mainMenu && screen != lastMainMenu) {
            lastMainMenu = screen;
            ((PanoramaAccess) mc.gameRenderer.panorama()).ssoh$setSpin(Settings.panoramaStartAngle());
        }
    }
}
