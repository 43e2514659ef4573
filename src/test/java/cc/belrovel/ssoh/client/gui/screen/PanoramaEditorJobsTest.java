package cc.belrovel.ssoh.client.gui.screen;

import static cc.belrovel.ssoh.client.gui.screen.GalleryJobsTest.clickText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.belrovel.ssoh.TestGame;
import cc.belrovel.ssoh.client.capture.PanoramaJobsTest;
import cc.belrovel.ssoh.client.capture.Panoramas;

import java.io.File;
import java.lang.reflect.Field;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

/** The panorama editor (job 39), opened from the gallery's card menu as a user opens it. */
class PanoramaEditorJobsTest {
    /** A fresh F6 panorama, the gallery open on it (showing everything), its editor opened. */
    private static File openEditor() throws Exception {
        File pano = PanoramaJobsTest.capture();
        for (String name : new String[]{"sort", "filter"}) {
            Field field = ScreenshotGalleryScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType().getEnumConstants()[0]);
        }
        TestGame.play("key G", "tick", "wait 300", "click 96 105 right");
        clickText("Preview & filters");
        assertTrue(TestGame.MC.gui.screen() instanceof PanoramaEditorScreen);
        return pano;
    }

    /** Waits until the skybox shows the given texture with a grey (or any, when false) face. */
    private static Matcher awaitSkybox(String texture, boolean grey) {
        for (long end = System.currentTimeMillis() + 30_000; ; TestGame.play("wait 100")) {
            if (TestGame.look().contains(texture)) {
                Matcher sky = PanoramaJobsTest.skybox();
                int rgb = Integer.parseInt(sky.group(3), 16);
                if (!grey || ((rgb >> 16) == (rgb & 0xFF) && (rgb >> 8 & 0xFF) == (rgb & 0xFF))) return sky;
            }
            assertTrue(System.currentTimeMillis() < end, "the skybox never showed " + texture + ":\n" + TestGame.look());
        }
    }

    private static float yaw() {
        return Float.parseFloat(PanoramaJobsTest.skybox().group(4));
    }

    /** Job 39: drag to look, stop auto-rotate, preview B&W on the skybox, use on the title screen, save. */
    @Test
    void lookFilterUseOnTitleAndSave() throws Exception {
        File pano = openEditor();
        awaitSkybox("screenshoting-overhaul:textures/panorama_preview 512px", false);
        TestGame.play("click 314 334"); // the dock's auto-rotate toggle
        float yaw = yaw();
        TestGame.play("wait 500");
        assertEquals(yaw, yaw(), "auto-rotate didn't stop");
        TestGame.play("drag 300 200 400 200");
        assertEquals(yaw + 35, yaw(), 0.5f, "a 100 px drag turns 35°");

        TestGame.play("click 351 334"); // the dock's filters
        clickText("B&W");
        awaitSkybox("panorama_preview 512px", true);
        clickText("Use on title screen");
        assertTrue(Panoramas.isActive(pano));
        assertTrue(TestGame.look().contains("This is your title screen"));

        try {
            saveAndSeeOnTitle(pano);
        } finally {
            Panoramas.setActive(null);
            TestGame.play("world");
        }
    }

    private static void saveAndSeeOnTitle(File pano) throws Exception {
        clickText("Save");
        for (long end = System.currentTimeMillis() + 60_000; !(TestGame.MC.gui.screen() instanceof ScreenshotGalleryScreen); ) {
            assertTrue(System.currentTimeMillis() < end, "saving never finished");
            TestGame.play("wait 200");
        }
        String grey = PanoramaJobsTest.centre(Panoramas.face(pano, 0));
        assertEquals(grey.substring(0, 2).repeat(3), grey, "the saved face isn't B&W");
        TestGame.play("title", "wait 200");
        Matcher title = PanoramaJobsTest.skybox();
        assertEquals("1024", title.group(2));
        assertEquals(grey, title.group(3), "the title screen doesn't show the saved faces");
    }

    /** Leaving before the faces have loaded must not leave the preview on the title screen. */
    @Test
    void closingEarlyLeavesNoPreviewBehind() throws Exception {
        openEditor();
        TestGame.play("key Esc", "key Esc", "title", "wait 1500");
        assertFalse(TestGame.look().contains("panorama_preview"), TestGame.look());
        TestGame.play("world");
    }
}
