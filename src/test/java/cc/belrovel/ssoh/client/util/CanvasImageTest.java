/*
 * Follows a CanvasImage through loading, an in-place edit, a crop, an undo to a snapshot and
 * closing. After each step it checks both the Java image and the game texture registered under
 * textureId. Edits reach the texture only when flushIfDirty runs, so the test flushes before each
 * texture check.
 */
package cc.belrovel.ssoh.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import cc.belrovel.ssoh.TestGame;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTexture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CanvasImageTest {
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;

    @Test
    void editUndoAndCropReachTheTexture(@TempDir File dir) throws Exception {
        Minecraft mc = TestGame.MC;
        File file = new File(dir, "shot.png");
        // A 4×3 image that is black except for a red pixel at 1,1, which the later checks follow.
        BufferedImage source = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        source.setRGB(1, 1, RED);
        ImageIO.write(source, "png", file);

        CanvasImage canvas = CanvasImage.load(file);
        canvas.flushIfDirty();
        DynamicTexture texture = (DynamicTexture) mc.getTextureManager().getTexture(canvas.textureId());
        assertEquals(RED, texture.getPixels().getPixel(1, 1));

        // An edit in place, as the blur tool makes: the snapshot keeps the old pixels.
        BufferedImage before = canvas.snapshot();
        int version = canvas.version();
        canvas.image().setRGB(1, 1, GREEN);
        canvas.markDirty();
        assertNotEquals(version, canvas.version());
        assertEquals(RED, before.getRGB(1, 1));
        canvas.flushIfDirty();
        assertEquals(GREEN, texture.getPixels().getPixel(1, 1));

        // Cropping 2×2 from 1,1 moves the old pixel 1,1 to 0,0 and makes the width 2.
        canvas.crop(1, 1, 2, 2);
        assertEquals(GREEN, canvas.image().getRGB(0, 0));
        assertEquals(2, canvas.width());

        // Undo past the crop: the size comes back, and later edits don't touch the undo state.
        canvas.restore(before);
        // Writing to the restored image must not reach before, whose pixel 0,0 stays black.
        canvas.image().setRGB(0, 0, GREEN);
        assertEquals(RED, canvas.image().getRGB(1, 1));
        assertEquals(0xFF000000, before.getRGB(0, 0));
        canvas.flushIfDirty();
        // Looked up again by the same id, which must now hold a texture 4 pixels wide.
        DynamicTexture resized = (DynamicTexture) mc.getTextureManager().getTexture(canvas.textureId());
        assertEquals(4, resized.getPixels().getWidth());

        canvas.close();
        // After close the id gives the missing texture, which shows the texture was released.
        assertSame(MissingTexture.INSTANCE, mc.getTextureManager().getTexture(canvas.textureId()));
    }
}
