package cc.belrovel.ssoh.client.util;

import java.awt.image.BufferedImage;
import java.util.concurrent.CompletableFuture;

/** PLACEHOLDER: being written. */
public final class ClipboardImage {
    public static CompletableFuture<Boolean> copy(BufferedImage image) {
        return CompletableFuture.completedFuture(false);
    }
}
