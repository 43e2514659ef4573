package cc.belrovel.ssoh.client.util;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** PLACEHOLDER: being written. */
public final class TextDetector {
    public record Result(List<Rectangle> boxes, String engine) {
    }

    public static CompletableFuture<Result> detect(BufferedImage image) {
        return CompletableFuture.completedFuture(new Result(List.of(), "none"));
    }
}
