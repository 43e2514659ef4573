/*
 * Runs once a screenshot file exists. It snapshots the capture info and settings on the calling
 * thread. On a background thread it then writes the info into the file and, if enabled, redacts
 * detected text. Back on the game thread it drops the cached texture, then copies, shows a toast,
 * uploads or opens the editor as the settings ask. The clipboard read and the upload's file read
 * are further background steps.
 */
package cc.belrovel.ssoh.client.capture;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.gui.screen.ScreenshotEditorScreen;
import cc.belrovel.ssoh.client.gui.toast.ScreenshotToastManager;
import cc.belrovel.ssoh.client.settings.Settings;
import cc.belrovel.ssoh.client.share.Uploader;
import cc.belrovel.ssoh.client.util.ClipboardImage;
import cc.belrovel.ssoh.client.util.ImageEdits;
import cc.belrovel.ssoh.client.util.TextDetector;
import cc.belrovel.ssoh.client.util.TextureCache;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * What happens to a capture once the file exists: writing its info, hiding its
 * text, and putting it somewhere useful.
 *
 * <p>The file work runs in the background.</p>
 */
public final class PostCapture {

    /**
     * Strength handed to ImageEdits.redactText for every detected text box.
     */
    private static final int AUTO_HIDE_STRENGTH = 12;

    private PostCapture() {
    }

    public static void handle(File file) {
        Minecraft mc = Minecraft.getInstance();
        Map<String, String> info = CaptureInfo.forNewScreenshot();

        // Read before going async, so the background work uses the values in force at capture
        // time; uploadAfterCapture is read later, on the game thread.
        boolean hideText = Settings.autoHideText();
        boolean copy = Settings.copyToClipboard();
        boolean popup = Settings.showPopup();
        boolean editor = Settings.openEditor();

        CompletableFuture.supplyAsync(() -> {
            // -1 means hiding was off or failed partway; only a positive count adds a note.
            int hidden = -1;
            try {
                if (info != null) {
                    CaptureInfo.write(file, info);
                }
                if (hideText) {
                    hidden = hideText(file, info);
                }
            } catch (Exception e) {
                // The failure is only logged, and the game-thread steps below still run with
                // whatever count was reached.
                ScreenShotingOverhaul.LOGGER.warn("After-capture processing failed for {}", file, e);
            }
            return hidden;
        }).thenAccept(hidden -> mc.execute(() -> {
            // The file may have been rewritten with info or redactions, so any cached texture of
            // it is dropped.
            TextureCache.invalidate(file);

            List<String> notes = new ArrayList<>();
            if (hidden > 0) {
                // Example: 1 gives "Hid 1 text area", 3 gives "Hid 3 text areas".
                notes.add("Hid " + hidden + " text area" + (hidden == 1 ? "" : "s"));
            }
            if (copy) {
                notes.add("Copied");
                copyToClipboard(file);
            }
            if (popup) {
                // Notes are joined with a middle dot, such as "Hid 2 text areas · Copied"; with no
                // notes the toast gets null.
                ScreenshotToastManager.INSTANCE.addScreenshot(file,
                        notes.isEmpty() ? null : String.join(" \u00B7 ", notes));
            }
            if (Settings.uploadAfterCapture()) {
                uploadInBackground(file);
            }
            // The editor opens only when no other screen is showing, so it never replaces one.
            if (editor && mc.gui.screen() == null) {
                mc.gui.setScreen(new ScreenshotEditorScreen(file, null));
            }
        }));
    }

    private static int hideText(File file, Map<String, String> info) throws Exception {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return 0;
        }

        // get() blocks this background thread until detection finishes.
        TextDetector.Result result = TextDetector.detect(image).get();
        if (result.boxes().isEmpty()) {
            return 0;
        }

        // The backup is made only when there is text to hide, and before the file is overwritten.
        ScreenshotFiles.backupOriginal(file);

        // Redaction is drawn onto an ARGB copy, which is then written over the original file.
        BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(image, 0, 0, null);
        SecureRandom random = new SecureRandom();
        for (Rectangle box : result.boxes()) {
            ImageEdits.redactText(argb, box, AUTO_HIDE_STRENGTH, random);
        }

        // Registered before the write, so the rewrite is marked for the watcher ahead of the
        // change.
        ScreenshotWatcher.ignore(file);
        ImageIO.write(argb, "png", file);
        // Rewriting the file drops its embedded metadata.
        if (info != null) {
            CaptureInfo.write(file, info);
        }
        return result.boxes().size();
    }

    private static void uploadInBackground(File file) {
        Minecraft mc = Minecraft.getInstance();
        CompletableFuture.supplyAsync(() -> {
            try {
                // If the read fails, null is passed on and nothing is uploaded.
                return Files.readAllBytes(file.toPath());
            } catch (Exception e) {
                return null;
            }
        }).thenAccept(bytes -> mc.execute(() -> {
            if (bytes != null) {
                // Upload status messages appear in the HUD overlay.
                Uploader.uploadAndCopy(bytes, file.getName(), message ->
                        mc.gui.hud.setOverlayMessage(Component.literal(message), false));
            }
        }));
    }

    private static void copyToClipboard(File file) {
        // The image is read off the game thread; if the file is unreadable, nothing is copied.
        CompletableFuture.supplyAsync(() -> {
            try {
                return ImageIO.read(file);
            } catch (Exception e) {
                return null;
            }
        }).thenAccept(image -> {
            if (image != null) {
                ClipboardImage.copy(image);
            }
        });
    }
}
