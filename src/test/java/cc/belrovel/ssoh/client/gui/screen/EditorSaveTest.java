/*
 * Drives the screenshot editor through the test game's scripted input and checks what a save
 * leaves on disk and on screen. The first test paints a white 640×360 PNG, opens the editor on it,
 * draws a stroke, undoes and redoes it, and saves. The second puts a plain file where the backup
 * folder goes and expects the editor to stay open with an error. Each test empties the screenshot
 * folder and loads a world before setting the editor screen.
 */
package cc.belrovel.ssoh.client.gui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.belrovel.ssoh.TestGame;
import cc.belrovel.ssoh.client.capture.ScreenshotFiles;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class EditorSaveTest {
    /** A pencil stroke, undone and redone, then saved: the original is backed up, the state kept. */
    @Test
    void drawUndoRedoAndSave() throws Exception {
        File dir = TestGame.emptyScreenshots();
        File shot = new File(dir, "edit me.png");
        BufferedImage white = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        // Every pixel starts at 0xFFFFFF, so any non-white pixel after saving can only come from
        // the stroke.
        for (int y = 0; y < 360; y++) for (int x = 0; x < 640; x++) white.setRGB(x, y, 0xFFFFFF);
        ImageIO.write(white, "png", shot);
        TestGame.play("title", "world");
        TestGame.MC.gui.setScreen(new ScreenshotEditorScreen(shot, null));
        // The first wait lets the editor load and the last lets the save finish before the asserts
        // run.
        TestGame.play("wait 300", "key P", "drag 200 150 420 200", "key ctrl+Z", "key ctrl+Y", "key ctrl+S", "wait 300");

        assertEquals(null, TestGame.MC.gui.screen());
        assertTrue(ScreenshotFiles.originalOf(shot).isFile());
        assertTrue(ScreenshotFiles.editStateOf(shot).isFile());
        BufferedImage saved = ImageIO.read(shot);
        int changed = 0;
        // getRGB returns alpha in the top byte, so masking with 0xFFFFFF compares colour only.
        for (int y = 0; y < 360; y++) for (int x = 0; x < 640; x++) if ((saved.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) changed++;
        assertNotEquals(0, changed); // the redone stroke is in the saved image
        // Point 320,175 lies near the middle of the 200,150 to 420,200 drag, so white there shows
        // the backup holds the image from before the stroke.
        assertEquals(0xFFFFFF, ImageIO.read(ScreenshotFiles.originalOf(shot)).getRGB(320, 175) & 0xFFFFFF);
    }

    /** A save that can't write keeps the editor open with its edits and says so. */
    @Test
    void failedSaveKeepsTheEditorOpen() throws Exception {
        File dir = TestGame.emptyScreenshots();
        File shot = new File(dir, "locked.png");
        // The new image is all black; its content is never checked.
        ImageIO.write(new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB), "png", shot);
        new File(dir, ".originals").createNewFile(); // the backup folder can't be made
        TestGame.play("title", "world");
        TestGame.MC.gui.setScreen(new ScreenshotEditorScreen(shot, null));
        TestGame.play("wait 300", "key P", "drag 200 150 420 200", "key ctrl+S", "wait 300");

        assertTrue(TestGame.MC.gui.screen() instanceof ScreenshotEditorScreen);
        // look() is passed as the failure message so a miss prints what was drawn.
        assertTrue(TestGame.look().contains("Couldn't save the screenshot"), TestGame.look());
    }
}
