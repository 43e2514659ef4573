package cc.belrovel.ssoh.client.capture;

import static cc.belrovel.ssoh.TestGame.MC;
import static cc.belrovel.ssoh.TestGame.look;
import static cc.belrovel.ssoh.TestGame.play;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cc.belrovel.ssoh.client.gui.screen.RegionCaptureScreen;
import cc.belrovel.ssoh.client.gui.screen.ScreenshotEditorScreen;
import cc.belrovel.ssoh.client.gui.screen.ScreenshotGalleryScreen;
import cc.belrovel.ssoh.client.settings.SsohOneConfig;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.UploadHost;

/**
 * Capture jobs 1–9 played as a user plays them. At GUI 640×360 (window 1280×720) the newest toast
 * card sits at 464,230 (164×118); the test frame's white box spans pixels 100–620 × 80–190.
 */
class CaptureJobsTest {
    // ── helpers, shared with CaptureRulesTest ───────────────────────────────

    /** The screenshots now in the folder, by name (panoramas and side folders aside). */
    static List<File> pngs() {
        File[] files = ScreenshotFiles.directory().listFiles((d, n) -> n.endsWith(".png"));
        return files == null ? List.of() : Arrays.stream(files).sorted().toList();
    }

    /** Plays the game until {@code done} holds, for up to 20 s. */
    static void await(BooleanSupplier done, String what) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) play("wait 100");
        if (!done.getAsBoolean()) fail(what + "\n" + look());
    }

    /** Waits for the one new screenshot since {@code before} to be written and processed, and returns it. */
    static File awaitShot(List<File> before) {
        List<File> added = new ArrayList<>();
        await(() -> {
            added.clear();
            pngs().stream().filter(f -> !before.contains(f)).forEach(added::add);
            return added.size() == 1 && CaptureInfo.read(added.get(0)) != null;
        }, "one new screenshot with capture info");
        return added.get(0);
    }

    static BufferedImage image(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        assertNotNull(image, file + " isn't a readable PNG");
        return image;
    }

    // ── jobs ────────────────────────────────────────────────────────────────

    /** Job 1: F2 with every after-capture option on: info, hidden text, upload + link, editor, toast note. */
    @Test
    void f2RunsEveryAfterCaptureOption(@TempDir File uploads) throws Exception {
        HttpServer host = UploadHost.start(0, uploads);
        int[] saved = MC.frame.getRGB(680, 480, 520, 130, null, 0, 520);
        Graphics2D g = MC.frame.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(680, 480, 520, 130);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40)); // tesseract reads this size
        g.drawString("Home 120 64", 730, 560);
        SsohOneConfig.autoHideText = SsohOneConfig.copyToClipboard = SsohOneConfig.openEditor = true;
        SsohOneConfig.uploadAfterCapture = true;
        SsohOneConfig.uploadService = 2;
        SsohOneConfig.customUploadUrl = "http://127.0.0.1:" + host.getAddress().getPort() + "/up";
        SsohOneConfig.customUploadResponse = "files.0.url";
        try {
            play("world");
            List<File> before = pngs();
            play("key F2");
            File shot = awaitShot(before);
            await(() -> MC.gui.screen() instanceof ScreenshotEditorScreen
                    && MC.keyboardHandler.lastClipboard().endsWith(shot.getName()), "editor open and link copied");

            Map<String, String> info = CaptureInfo.read(shot);
            assertEquals("New World", info.get("world"));
            assertEquals("100.5", info.get("x"));
            assertTrue(look().contains("Hid 3 text areas"), look());
            BufferedImage original = image(ScreenshotFiles.originalOf(shot)), hidden = image(shot);
            int changed = 0;
            for (int y = 0; y < 720; y++) {
                for (int x = 0; x < 1280; x++) {
                    if (original.getRGB(x, y) == hidden.getRGB(x, y)) continue;
                    assertTrue(x >= 680 && y >= 480, "changed outside the words at " + x + "," + y);
                    changed++;
                }
            }
            assertTrue(changed > 1000, changed + " pixels hidden");
            File[] uploaded = uploads.listFiles();
            assertEquals(1, uploaded.length);
            assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(uploaded[0].toPath()));
        } finally {
            MC.frame.setRGB(680, 480, 520, 130, saved, 0, 520);
            SsohOneConfig.autoHideText = SsohOneConfig.copyToClipboard = SsohOneConfig.openEditor = false;
            SsohOneConfig.uploadAfterCapture = false;
            SsohOneConfig.uploadService = 0;
            SsohOneConfig.customUploadUrl = SsohOneConfig.customUploadResponse = "";
            host.stop(0);
            play("world");
        }
    }

    /** Job 2: high-res F2 renders the world at 3× the window, then gives the window back. */
    @Test
    void highResF2() throws Exception {
        SsohOneConfig.highRes = true;
        SsohOneConfig.highResScale = 1;
        try {
            play("world");
            List<File> before = pngs();
            play("key F2");
            BufferedImage shot = image(awaitShot(before));
            assertEquals(3840, shot.getWidth());
            assertEquals(2160, shot.getHeight());
            assertEquals(0xFFFFFFFF, shot.getRGB(300 * 3, 100 * 3));
            assertEquals(1280, MC.getWindow().getWidth());
            assertEquals(640, MC.getWindow().getGuiScaledWidth());
        } finally {
            SsohOneConfig.highRes = false;
            SsohOneConfig.highResScale = 0;
        }
    }

    /** Job 3: F8 hides the HUD, grabs two ticks later and shows the HUD again. */
    @Test
    void cleanCapture() {
        play("world");
        List<File> before = pngs();
        play("key F8", "tick");
        assertTrue(MC.gui.hud.isHidden());
        play("tick");
        assertTrue(MC.gui.hud.isHidden());
        assertEquals(before, pngs());
        play("tick");
        assertFalse(MC.gui.hud.isHidden());
        awaitShot(before);
    }

    /** Job 4: F9 in the inventory saves its panel (3 GUI units of margin); with no screen, the whole frame. */
    @Test
    void windowCapture() throws Exception {
        play("world", "inventory");
        List<File> before = pngs();
        play("key F9");
        File panel = awaitShot(before);
        BufferedImage image = image(panel);
        assertEquals((176 + 6) * 2, image.getWidth());
        assertEquals((166 + 6) * 2, image.getHeight());
        // The panel starts at GUI 229,94 = pixel 458,188: two rows of the white box, then grass.
        assertEquals(0xFFFFFFFF, image.getRGB(10, 1));
        assertEquals(0xFF5A8F3C, image.getRGB(10, 3));

        play("key Esc");
        before = pngs();
        play("key F9", "tick");
        image = image(awaitShot(before));
        assertEquals(1280, image.getWidth());
        assertEquals(720, image.getHeight());
    }

    /** Job 5: F10 counts down on the OneConfig HUD and shoots two ticks after the countdown ends. */
    @Test
    void timer() throws Exception {
        play("world");
        List<File> before = pngs();
        play("key F10", "tick");
        assertTrue(look().contains("10,10  Screenshot in 3…"), look());
        while (CaptureModes.timerSecondsLeft() > 0) Thread.sleep(20);
        play("tick", "tick");
        assertEquals(before, pngs());
        play("tick");
        awaitShot(before);
    }

    /** Job 6: F7, then a drag saves that area, Enter the whole frame; Esc and a right click cancel. */
    @Test
    void regionCapture() throws Exception {
        play("world", "key F7", "tick");
        assertInstanceOf(RegionCaptureScreen.class, MC.gui.screen());
        List<File> before = pngs();
        play("drag 50 40 330 95");
        BufferedImage area = image(awaitShot(before));
        assertEquals(560, area.getWidth());
        assertEquals(110, area.getHeight());
        assertEquals(0xFFFFFFFF, area.getRGB(0, 0));

        before = pngs();
        play("key F7", "tick", "key Enter");
        assertEquals(1280, image(awaitShot(before)).getWidth());

        before = pngs();
        play("key F7", "tick", "key Esc");
        assertNull(MC.gui.screen());
        play("key F7", "tick", "click 100 100 right", "wait 500");
        assertNull(MC.gui.screen());
        assertEquals(before, pngs());
    }

    /** Job 7 (and 8 for a panorama): F6 saves six faces, a strip and info.json; its toast opens the gallery. */
    @Test
    void panoramaCapture() throws Exception {
        SsohOneConfig.panoramaResolution = 0;
        try {
            play("world", "key F6", "tick");
            await(() -> look().contains("Panorama saved"), "panorama toast");
            File pano = Panoramas.listAll().get(0);
            for (int i = 0; i < 6; i++) assertEquals(1024, image(Panoramas.face(pano, i)).getWidth());
            BufferedImage strip = image(Panoramas.preview(pano));
            assertEquals(2048, strip.getWidth());
            assertEquals(512, strip.getHeight());
            assertEquals("New World", CaptureInfo.readJson(Panoramas.infoFile(pano)).get("world"));
            play("wait 400", "click 540 290");
            assertInstanceOf(ScreenshotGalleryScreen.class, MC.gui.screen());
        } finally {
            SsohOneConfig.panoramaResolution = 1;
        }
    }

    /** Job 8: a click on a screenshot's toast opens it in the editor. */
    @Test
    void toastClickOpensEditor() {
        play("world");
        List<File> before = pngs();
        play("key F2");
        File shot = awaitShot(before);
        await(() -> look().contains("Click to edit"), "screenshot toast");
        play("wait 400", "click 540 290");
        assertInstanceOf(ScreenshotEditorScreen.class, MC.gui.screen());
        assertTrue(look().contains(shot.getName().replace(".png", "")), look());
    }

    /** Job 9: G, and the square buttons beside "Singleplayer" and "Back to Game", open the gallery. */
    @Test
    void waysIntoTheGallery() {
        play("world", "key G", "tick");
        assertInstanceOf(ScreenshotGalleryScreen.class, MC.gui.screen());
        play("title", "click 434 148");
        assertInstanceOf(ScreenshotGalleryScreen.class, MC.gui.screen());
        play("key Esc");
        assertInstanceOf(TitleScreen.class, MC.gui.screen());
        play("world", "pause", "click 436 108");
        assertInstanceOf(ScreenshotGalleryScreen.class, MC.gui.screen());
        play("key Esc");
        assertInstanceOf(PauseScreen.class, MC.gui.screen());
    }
}
