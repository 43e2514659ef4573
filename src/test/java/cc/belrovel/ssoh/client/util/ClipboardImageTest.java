package cc.belrovel.ssoh.client.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClipboardImageTest {
    @Test
    void copyWithoutSdlVideoCompletesFalse(@TempDir File dir) throws Exception {
        Minecraft mc = new Minecraft(dir, null, 1280, 720, 2, 0);
        CompletableFuture<Boolean> copied = ClipboardImage.copy(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
        for (int i = 0; i < 500 && !copied.isDone(); i++) {
            Thread.sleep(10);
            mc.runTasks(); // the offer is made on the game thread
        }
        assertFalse(copied.get()); // SDL video was never initialised here
    }
}
