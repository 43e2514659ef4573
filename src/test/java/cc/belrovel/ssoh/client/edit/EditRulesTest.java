/*
 * Checks that `EditState` brings saved annotations back only for the PNG they were saved with, and
 * that a duplicated `TextAnnotation` orders after every object made before it. `save` writes a
 * base image and a JSON state beside the PNG. `load` returns null for a newer format version or a
 * changed PNG, and saving an empty list removes both side files.
 */
package cc.belrovel.ssoh.client.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.belrovel.ssoh.client.capture.ScreenshotFiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditRulesTest {
    /** Saved objects come back with their base only while the PNG is the one they were saved with. */
    @Test
    void editStateRestoresOnlyForItsOwnPng(@TempDir File dir) throws Exception {
        File png = new File(dir, "shot.png");
        BufferedImage base = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(base, "png", png);
        TextAnnotation step = new TextAnnotation(3, 4, 0xFF112233, 20, TextAnnotation.Style.STEP);
        step.text = "1";
        EditState.save(png, base, List.of(step));

        EditState.Loaded loaded = EditState.load(png);
        assertEquals(ScreenshotFiles.editBaseOf(png), loaded.base());
        TextAnnotation back = loaded.annotations().get(0);
        assertEquals(List.of(TextAnnotation.Style.STEP, 3, 4, "1", step.order()),
                List.of(back.style, back.x, back.y, back.text, back.order()));

        Path state = ScreenshotFiles.editStateOf(png).toPath();
        String json = Files.readString(state);
        // The raw JSON's version is raised to 2 so that `load` refuses it; the original text is
        // then written back, so only the PNG change below explains the next null.
        Files.writeString(state, json.replace("\"version\":1", "\"version\":2"));
        assertNull(EditState.load(png), "a newer format was read");
        Files.writeString(state, json);

        BufferedImage changed = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        changed.setRGB(2, 2, 0xFFFF0000);
        ImageIO.write(changed, "png", png); // rewritten outside the editor
        assertNull(EditState.load(png));

        // Saving no annotations deletes the base and the state instead of storing an empty state.
        EditState.save(png, base, List.of());
        assertFalse(ScreenshotFiles.editBaseOf(png).exists() || state.toFile().exists());
    }

    /** A duplicate or a paste is drawn now: it sorts after every object made before it. */
    @Test
    void duplicateTakesTheNextPlace() {
        TextAnnotation first = new TextAnnotation(0, 0, -1, 20, TextAnnotation.Style.STEP);
        TextAnnotation second = new TextAnnotation(0, 0, -1, 20, TextAnnotation.Style.STEP);
        first.text = "1";
        TextAnnotation twin = first.duplicate();
        // `twin` is made after `second`, so its order is higher even though it copies `first`'s
        // text.
        assertTrue(twin.order() > second.order());
        assertEquals("1", twin.text);
    }
}
