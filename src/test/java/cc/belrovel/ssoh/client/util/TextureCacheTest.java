package cc.belrovel.ssoh.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cc.belrovel.ssoh.TestGame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTexture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextureCacheTest {
    @Test
    void loadsInBackgroundRemembersFailureAndRereadsAfterInvalidate(@TempDir File dir) throws Exception {
        Minecraft mc = TestGame.MC;
        File shot = new File(dir, "shot.png");
        ImageIO.write(new BufferedImage(3000, 20, BufferedImage.TYPE_INT_RGB), "png", shot);
        assertNull(TextureCache.load(shot)); // decoding has only been queued
        TextureCache.Loaded loaded = await(mc, shot);
        assertEquals(3000, loaded.width()); // the source's size, though the texture is scaled down
        DynamicTexture texture = (DynamicTexture) mc.getTextureManager().getTexture(loaded.id());
        assertEquals(1280, texture.getPixels().getWidth());

        // A broken file stays null, and isn't read again once fixed, until invalidated.
        File broken = new File(dir, "broken.png");
        Files.writeString(broken.toPath(), "not a picture");
        for (int i = 0; i < 30; i++) assertNull(frame(mc, broken));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", broken);
        for (int i = 0; i < 20; i++) assertNull(frame(mc, broken));
        TextureCache.invalidate(broken);
        assertEquals(40, await(mc, broken).width());

        // Invalidating frees the texture, and the next load sees the rewritten file.
        ImageIO.write(new BufferedImage(50, 60, BufferedImage.TYPE_INT_RGB), "png", shot);
        TextureCache.invalidate(shot);
        assertSame(MissingTexture.INSTANCE, mc.getTextureManager().getTexture(loaded.id()));
        assertEquals(60, await(mc, shot).height());
    }

    /** One frame of a screen showing the file: runs the game thread's tasks, then asks again. */
    private static TextureCache.Loaded frame(Minecraft mc, File file) throws InterruptedException {
        Thread.sleep(10);
        mc.runTasks();
        return TextureCache.load(file);
    }

    private static TextureCache.Loaded await(Minecraft mc, File file) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            TextureCache.Loaded loaded = frame(mc, file);
            if (loaded != null) return loaded;
        }
        throw new AssertionError("never loaded: " + file);
    }
}
