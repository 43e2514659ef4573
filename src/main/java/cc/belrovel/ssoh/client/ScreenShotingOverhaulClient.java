/*
 * Wires the mod into the client at startup: it initializes settings, starts the screenshot
 * watcher, adds menu buttons and two HUD layers, and registers six key mappings. After that, two
 * event hooks drive everything. A screen-init hook lets the window-capture key act inside an open
 * screen. An end-of-tick hook drains queued key presses and newly detected screenshot files.
 * Capture state lives in the static helpers these hooks call. CaptureModes.tick runs first in each
 * tick, so timer and clean-capture countdowns advance before that tick's new presses are handled.
 */
package cc.belrovel.ssoh.client;

import cc.belrovel.ssoh.client.capture.CaptureModes;
import cc.belrovel.ssoh.client.capture.Panoramas;
import cc.belrovel.ssoh.client.capture.PostCapture;
import cc.belrovel.ssoh.client.capture.ScreenshotWatcher;
import cc.belrovel.ssoh.client.capture.TimerOverlay;
import cc.belrovel.ssoh.client.gui.MenuButtons;
import cc.belrovel.ssoh.client.gui.screen.RegionCaptureScreen;
import cc.belrovel.ssoh.client.gui.screen.ScreenshotGalleryScreen;
import cc.belrovel.ssoh.client.gui.toast.ScreenshotToastManager;
import cc.belrovel.ssoh.client.settings.Settings;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public class ScreenShotingOverhaulClient implements ClientModInitializer {

    /**
     * Held statically so the tick and screen listeners registered below can poll them; each is
     * assigned once in onInitializeClient and is null until it runs.
     */
    private static KeyMapping openGalleryKey;
    private static KeyMapping capturePanoramaKey;
    private static KeyMapping captureRegionKey;
    private static KeyMapping cleanCaptureKey;
    private static KeyMapping windowCaptureKey;
    private static KeyMapping timerKey;

    @Override
    public void onInitializeClient() {
        Settings.init();
        ScreenshotWatcher.start();
        MenuButtons.register();
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("screenshoting-overhaul", "screenshot_toasts"),
                ScreenshotToastManager.INSTANCE);

        // All six mappings share the misc category; the integer argument of each KeyMapping is its
        // default key code.
        var keyCat = KeyMapping.Category.MISC;
        openGalleryKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ssoh.open_gallery", InputConstants.Type.KEYBOARD, 10, keyCat));
        capturePanoramaKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ssoh.capture_panorama", InputConstants.Type.KEYBOARD, 63, keyCat));
        captureRegionKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ssoh.capture_region", InputConstants.Type.KEYBOARD, 64, keyCat));
        cleanCaptureKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ssoh.clean_capture", InputConstants.Type.KEYBOARD, 65, keyCat));
        windowCaptureKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ssoh.window_capture", InputConstants.Type.KEYBOARD, 66, keyCat));
        timerKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ssoh.timer_capture", InputConstants.Type.KEYBOARD, 67, keyCat));
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("screenshoting-overhaul", "screenshot_timer"),
                TimerOverlay.INSTANCE);

        // Runs for each newly initialized screen. It lets CaptureModes reset the title-screen
        // panorama angle, and it attaches a key listener to that screen instance. The
        // window-capture key then works while a GUI is open and receives the screen, so a
        // container's panel can be cropped; the tick path below passes null instead.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            CaptureModes.onScreenInit(screen);
            ScreenKeyboardEvents.afterKeyPress(screen).register((s, key) -> {
                if (windowCaptureKey.matches(key)) CaptureModes.captureWindow(s);
            });
        });

        // Each while loop drains every queued press, so two presses within one tick trigger the
        // action twice rather than once.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            CaptureModes.tick();
            while (cleanCaptureKey.consumeClick()) CaptureModes.startCleanCapture();
            while (windowCaptureKey.consumeClick()) CaptureModes.captureWindow(null);
            while (timerKey.consumeClick()) CaptureModes.toggleTimer();

            File shot;
            // Each file the watcher has detected is handed to PostCapture until poll returns null,
            // so a burst of screenshots is processed in the same tick.
            while ((shot = ScreenshotWatcher.poll()) != null) {
                PostCapture.handle(shot);
            }
            while (capturePanoramaKey.consumeClick()) {
                // Presses are consumed but ignored when a screen is open, no world is loaded, or a
                // panorama is already being captured; a null directory in the callback produces no
                // toast.
                if (client.gui.screen() == null && client.level != null && !Panoramas.isCapturing()) {
                    Panoramas.capture(dir -> {
                        if (dir != null) ScreenshotToastManager.INSTANCE.addPanorama(dir);
                    });
                }
            }
            while (captureRegionKey.consumeClick()) {
                RegionCaptureScreen.start();
            }
            while (openGalleryKey.consumeClick()) {
                // The gallery only opens from gameplay, so it never replaces a screen that is
                // already open.
                if (client.gui.screen() == null) {
                    client.gui.setScreen(new ScreenshotGalleryScreen());
                }
            }
        });
    }
}
