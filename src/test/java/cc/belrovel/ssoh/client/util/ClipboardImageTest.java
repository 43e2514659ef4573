package cc.belrovel.ssoh.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cc.belrovel.ssoh.TestGame;

import java.awt.image.BufferedImage;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyboardHandler;

import org.junit.jupiter.api.Test;

class ClipboardImageTest {
    /** With a display another program reads the PNG back; without one the copy reports failure. */
    @Test
    void copyPutsAPngOnTheClipboard() throws Exception {
        TestGame.play("tick"); // the game runs
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(3, 4, 0x80FF0000);
        CompletableFuture<Boolean> copied = ClipboardImage.copy(image);
        for (int i = 0; i < 500 && !copied.isDone(); i++) TestGame.play("wait 10"); // offered on the game thread
        if (!KeyboardHandler.sdlVideo) {
            assertFalse(copied.get());
            return;
        }
        assertEquals(true, copied.get());
        TestGame.play("wait 100"); // the game takes the selection as it pumps its events
        Process xclip = new ProcessBuilder("xclip", "-o", "-selection", "clipboard", "-t", "image/png")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        CompletableFuture<BufferedImage> read = CompletableFuture.supplyAsync(() -> {
            try {
                return ImageIO.read(xclip.getInputStream());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The game keeps pumping SDL events while the other program reads.
        for (int i = 0; i < 300 && !read.isDone(); i++) TestGame.play("wait 10");
        BufferedImage back = read.get(1, TimeUnit.SECONDS);
        assertEquals(0x80FF0000, back.getRGB(3, 4));
    }
}
