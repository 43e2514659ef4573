/*
 * Checks the settings layer three ways: values written to the OneConfig JSON file must reach a
 * high-resolution F2 screenshot once the page re-reads the file, raw stored indexes and
 * percentages must map to real values through Settings, and ThemeConfig changes must reach Theme
 * while a screen is open. Each test saves the static fields or the file it touches and restores
 * them in finally, because the game in TestGame is shared with other test classes.
 */
package cc.belrovel.ssoh.client.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.belrovel.ssoh.TestGame;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.share.Uploader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.polyfrost.oneconfig.internal.ThemeConfig;

/** The settings page (job 41, with issue 7's high-res F2) and the theme (job 42). */
class SettingsJobsTest {
    /** Job 41: options set in the page's file reach F2: with high-res on, 2×, 3× and 4× the window. */
    @Test
    void pageFileDrivesHighResF2() throws Exception {
        // Kept unchanged in saved so every pass starts from the same JSON and the finally block
        // can write it back.
        File config = new File(TestGame.DIR, "config/screenshoting-overhaul.json");
        String saved = Files.readString(config.toPath());
        boolean highRes = SsohOneConfig.highRes;
        int scale = SsohOneConfig.highResScale;
        try {
            // Stored scale index i gives a factor of i + 2, so 0, 1 and 2 give 2×, 3× and 4×.
            for (int i = 0; i < 3; i++) {
                JsonObject json = JsonParser.parseString(saved).getAsJsonObject();
                json.addProperty("highRes", true);
                json.addProperty("highResScale", i);
                Files.writeString(config.toPath(), json.toString());
                SsohOneConfig.register(); // the page reads its file, as OneConfig does at start
                // Each pass empties the folder, so the first PNG found is that pass's shot.
                File dir = TestGame.emptyScreenshots();
                TestGame.play("world", "key F2");
                BufferedImage shot = null;
                // Polls for up to 30 seconds, advancing the game 200 ms per try; a file that
                // exists but can't be decoded yet counts as not saved.
                for (long end = System.currentTimeMillis() + 30_000; shot == null; TestGame.play("wait 200")) {
                    assertTrue(System.currentTimeMillis() < end, "F2 saved nothing");
                    File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
                    try {
                        shot = files != null && files.length > 0 ? ImageIO.read(files[0]) : null;
                    } catch (Exception e) {
                        shot = null; // still being written
                    }
                }
                // At index 1 the 1280×720 window gives a 3840×2160 image.
                assertEquals(1280 * (2 + i), shot.getWidth());
                assertEquals(720 * (2 + i), shot.getHeight());
            }
        } finally {
            SsohOneConfig.highRes = highRes;
            SsohOneConfig.highResScale = scale;
            Files.writeString(config.toPath(), saved);
        }
    }

    /** The page stores indexes and percentages; Settings maps them, clamping what is out of range. */
    @Test
    void storedValuesMapAndClamp() {
        int scale = SsohOneConfig.highResScale, timer = SsohOneConfig.timerDelay;
        int faces = SsohOneConfig.panoramaResolution, service = SsohOneConfig.uploadService;
        float speed = SsohOneConfig.panoramaSpeed;
        String field = SsohOneConfig.customUploadField;
        try {
            // Pairs of stored value and expected factor: -1 is below the range and gives 2×, and 7
            // is above it and gives 4×.
            int[][] scales = {{-1, 2}, {1, 3}, {2, 4}, {7, 4}};
            for (int[] c : scales) {
                SsohOneConfig.highResScale = c[0];
                assertEquals(c[1], Settings.highResScale(), "highResScale " + c[0]);
            }
            // Timer indexes 1 and 2 give 5 and 10 seconds; -2 gives 3 seconds and 9 gives 10.
            int[][] timers = {{-2, 3}, {1, 5}, {2, 10}, {9, 10}};
            for (int[] c : timers) {
                SsohOneConfig.timerDelay = c[0];
                assertEquals(c[1], Settings.timerSeconds(), "timerDelay " + c[0]);
            }
            // Face sizes double per index from 1024, but index 5 gives 2048, so an out-of-range
            // size is not moved to the nearest end.
            int[][] sizes = {{0, 1024}, {1, 2048}, {2, 4096}, {5, 2048}};
            for (int[] c : sizes) {
                SsohOneConfig.panoramaResolution = c[0];
                assertEquals(c[1], Settings.panoramaFaceSize(), "panoramaResolution " + c[0]);
            }
            Uploader.Service[] services = {Uploader.Service.IMGUR, Uploader.Service.DISCORD, Uploader.Service.CUSTOM};
            // -3 gives IMGUR and 9 gives CUSTOM, the first and last services, while 1 gives
            // DISCORD.
            int[] stored = {-3, 1, 9};
            for (int i = 0; i < 3; i++) {
                SsohOneConfig.uploadService = stored[i];
                assertEquals(services[i], Settings.uploadService(), "uploadService " + stored[i]);
            }
            // Speed is stored as a percentage, so 150 becomes 1.5.
            SsohOneConfig.panoramaSpeed = 150;
            assertEquals(1.5f, Settings.panoramaSpeed());
            SsohOneConfig.customUploadField = null;
            assertEquals("", Settings.customUploadField());
        } finally {
            SsohOneConfig.highResScale = scale;
            SsohOneConfig.timerDelay = timer;
            SsohOneConfig.panoramaResolution = faces;
            SsohOneConfig.uploadService = service;
            SsohOneConfig.panoramaSpeed = speed;
            SsohOneConfig.customUploadField = field;
        }
    }

    /** Job 42: an open screen takes OneConfig's theme and accent as they change. */
    @Test
    void uiFollowsOneConfigTheme() {
        String theme = ThemeConfig.activeTheme;
        ThemeConfig.Color accent = ThemeConfig.accentColor;
        try {
            // Opens the screen bound to G and runs one tick so it is up before the theme changes.
            TestGame.play("world", "key G", "tick");
            ThemeConfig.activeTheme = "Light";
            ThemeConfig.accentColor = new ThemeConfig.Color(0xFF112233);
            // The 200 ms wait lets the open screen take the new values before Theme's static
            // fields are read.
            TestGame.play("wait 200");
            assertTrue(Theme.LIGHT && !Theme.MINECRAFT);
            assertEquals(0xFF112233, Theme.ACCENT);
            assertTrue(Theme.luminance(Theme.TEXT) < 0.5f, "light theme, dark text");
            // The light theme draws bold without the style's bold flag, while Minecraft Dark sets
            // it.
            assertFalse(Theme.bold("x").getStyle().bold(), "the UI's own bold face");

            ThemeConfig.activeTheme = "Minecraft Dark";
            TestGame.play("wait 200");
            assertTrue(!Theme.LIGHT && Theme.MINECRAFT);
            assertTrue(Theme.luminance(Theme.TEXT) > 0.5f, "dark theme, light text");
            assertTrue(Theme.bold("x").getStyle().bold(), "the game's font, bold");
        } finally {
            ThemeConfig.activeTheme = theme;
            ThemeConfig.accentColor = accent;
            TestGame.play("wait 200", "world");
        }
    }
}
