/*
 * Checks the rules capture jobs rely on by driving the test game with scripted `play` lines and
 * comparing the screenshot folder, through `pngs()`, before and after. The cases cover the F10
 * timer's rounding and cancelling, the F9 window crop's scaling and clamping, which keys
 * `CaptureInfo.snapshot` drops under each privacy switch, and the F7 region selector's minimum
 * size. Tests change shared statics (`MC.echo`, `SsohOneConfig` flags) and put them back in
 * `finally` blocks, so later tests start from the defaults.
 */
package cc.belrovel.ssoh.client.capture;

import static cc.belrovel.ssoh.TestGame.MC;
import static cc.belrovel.ssoh.TestGame.play;
import static cc.belrovel.ssoh.client.capture.CaptureJobsTest.awaitShot;
import static cc.belrovel.ssoh.client.capture.CaptureJobsTest.image;
import static cc.belrovel.ssoh.client.capture.CaptureJobsTest.pngs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.belrovel.ssoh.client.gui.screen.RegionCaptureScreen;
import cc.belrovel.ssoh.client.settings.SsohOneConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The rules the capture jobs rest on. */
class CaptureRulesTest {

    /** Seconds left round up; a second press cancels the countdown, and also a shot still pending. */
    @Test
    void timerRoundsUpAndASecondPressCancels() throws Exception {
        // Collects every overlay line shown during the test; the wrapper still forwards each line
        // to the previous consumer, which is put back at the end.
        List<String> shown = new ArrayList<>();
        Consumer<String> echo = MC.echo;
        MC.echo = line -> {
            shown.add(line);
            echo.accept(line);
        };
        try {
            play("world");
            List<File> before = pngs();
            play("key F10", "tick");
            assertEquals(3, CaptureModes.timerSecondsLeft()); // 2.9x s left shows 3
            // Once about 1.1 s more has passed, roughly 1.8 s remain, which still rounds up to 2.
            Thread.sleep(1100);
            assertEquals(2, CaptureModes.timerSecondsLeft());
            // A second F10 while counting down stops the timer, so the count reads 0 and the
            // cancel line is shown.
            play("key F10", "tick");
            assertEquals(0, CaptureModes.timerSecondsLeft());
            assertTrue(shown.contains("overlay: Screenshot timer cancelled"), shown.toString());

            // Second case: the countdown is left to run out, and F10 is pressed in the ticks
            // before the shot is written.
            shown.clear();
            play("key F10", "tick");
            while (CaptureModes.timerSecondsLeft() > 0) Thread.sleep(20);
            play("tick", "key F10", "tick", "tick", "tick", "wait 300");
            // The late press cancels the pending shot too, so the folder still matches the list
            // taken before either countdown.
            assertTrue(shown.contains("overlay: Screenshot timer cancelled"), shown.toString());
            assertEquals(before, pngs());
        } finally {
            MC.echo = echo;
        }
    }

    /**
     * The crop is the panel's GUI rectangle times the framebuffer/GUI ratio (2 here), clamped to the
     * frame: a 400×400 panel centred in a 640×360 GUI loses its top and bottom.
     */
    @Test
    void windowCropIsScaledAndClamped() throws Exception {
        play("world");
        // An anonymous container screen whose panel is 400×400 GUI units, taller than the 360-unit
        // GUI.
        MC.gui.setScreen(new AbstractContainerScreen<Object>(Component.literal("Big chest")) {
            {
                imageWidth = 400;
                imageHeight = 400;
            }
        });
        List<File> before = pngs();
        play("key F9");
        BufferedImage crop = image(awaitShot(before));
        // GUI x 117..523 → pixels 234..1046; y −23..383 → clamped to 0..720.
        assertEquals(812, crop.getWidth());
        // The clamped height is the whole 720-pixel frame.
        assertEquals(720, crop.getHeight());
        assertEquals(0xFF5A8F3C, crop.getRGB(0, 0));
        // Crop pixel 100,100 is frame pixel 334,100, because the crop starts at frame x 234.
        assertEquals(0xFFFFFFFF, crop.getRGB(100, 100)); // frame pixel 334,100: the white box
        // Closes the chest screen so the next test starts in the world.
        play("key Esc");
    }

    /** Coordinates and the server address each have a switch; with info off nothing is stored. */
    @Test
    void captureInfoObeysPrivacySwitches() {
        try {
            // Joins a world with both a server name and a server address, so every key can be
            // checked.
            play("world MyServer play.example.org:25565");
            Map<String, String> all = CaptureInfo.snapshot();
            assertEquals("MyServer", all.get("server"));
            assertEquals("play.example.org:25565", all.get("serverAddress"));
            assertEquals("-200.5", all.get("z"));

            // The address switch removes only `serverAddress`; the server name stays.
            SsohOneConfig.metadataServer = false;
            Map<String, String> noAddress = CaptureInfo.snapshot();
            assertEquals("MyServer", noAddress.get("server"));
            assertFalse(noAddress.containsKey("serverAddress"));

            // The coordinates switch removes all six position and facing keys, while the game mode
            // stays.
            SsohOneConfig.metadataCoordinates = false;
            Map<String, String> noPlace = CaptureInfo.snapshot();
            for (String key : new String[]{"x", "y", "z", "yaw", "pitch", "facing"}) {
                assertFalse(noPlace.containsKey(key), key);
            }
            assertEquals("Survival", noPlace.get("gameMode"));

            // The master switch makes `snapshot` return null, not an empty map.
            SsohOneConfig.saveMetadata = false;
            assertNull(CaptureInfo.snapshot());
        } finally {
            // One chained assignment turns all three switches back on; `play("world")` then
            // reloads the default world.
            SsohOneConfig.metadataServer = SsohOneConfig.metadataCoordinates = SsohOneConfig.saveMetadata = true;
            play("world");
        }
    }

    /** A drag under 4 captured pixels a side saves nothing and keeps the selector open; 4×4 saves. */
    @Test
    void regionNeedsFourPixelsASide() throws Exception {
        play("world", "key F7", "tick");
        List<File> before = pngs();
        // From 10 to 11 is 1 GUI unit, which is 2 captured pixels a side at scale 2, so the
        // selector stays open and no file is written.
        play("drag 10 10 11 11", "wait 300");
        assertInstanceOf(RegionCaptureScreen.class, MC.gui.screen());
        assertEquals(before, pngs());
        // From 10 to 12 is 2 GUI units, 4 pixels a side, which is enough to save and close the
        // selector.
        play("drag 10 10 12 12");
        assertNull(MC.gui.screen());
        BufferedImage area = image(awaitShot(before));
        assertEquals(4, area.getWidth());
        assertEquals(4, area.getHeight());
    }
}
