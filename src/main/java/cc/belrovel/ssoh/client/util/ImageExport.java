/*
 * Turns a BufferedImage into PNG or JPEG bytes according to a Settings record of format,
 * compression and scale. encode first makes a bicubic-resampled copy when the scale changes the
 * size or the target is JPG. It then writes PNG through ImageIO directly, or JPEG through an
 * ImageWriter whose quality comes from Settings.jpegQuality. formatSize turns a byte count into a
 * short size label.
 */
package cc.belrovel.ssoh.client.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Encodes an image for download: format, compression and scale. */
public final class ImageExport {
    private ImageExport() {
    }

    public enum Format {
        PNG("PNG", "png", "png", false),
        JPG("JPG", "jpg;jpeg", "jpg", true);

        public final String label;
        /** Extensions without dots, separated by ';'. */
        public final String pattern;
        public final String extension;
        public final boolean lossy;

        Format(String label, String pattern, String extension, boolean lossy) {
            this.label = label;
            this.pattern = pattern;
            this.extension = extension;
            this.lossy = lossy;
        }
    }

    /** {@code compression} runs from 0 (original quality) to 1 (smallest file). */
    public record Settings(Format format, float compression, float scale) {
        public float jpegQuality() {
            // Compression is clamped to 0–1 first, so quality runs from 1.0 down to 0.1; e.g.
            // compression 0.5 gives 1 − 0.45 = 0.55.
            return 1f - 0.9f * Math.max(0f, Math.min(1f, compression));
        }
    }

    public static byte[] encode(BufferedImage image, Settings settings) throws IOException {
        // Sizes are rounded and never drop below one pixel; e.g. width 1280 at scale 0.5 gives
        // 640, and width 3 at scale 0.1 gives 0.3, rounded to 0, raised to 1.
        int w = Math.max(1, Math.round(image.getWidth() * settings.scale()));
        int h = Math.max(1, Math.round(image.getHeight() * settings.scale()));
        boolean jpg = settings.format() == Format.JPG;
        BufferedImage out = image;
        // JPG has no alpha, so it gets an RGB copy; any scale gets a resampled copy.
        if (jpg || w != image.getWidth() || h != image.getHeight()) {
            out = new BufferedImage(w, h, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!jpg) {
            ImageIO.write(out, "png", bytes);
            return bytes.toByteArray();
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // setCompressionQuality only applies, and otherwise throws IllegalStateException, when
            // the mode is explicit.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(settings.jpegQuality());
            writer.write(null, new IIOImage(out, null, null), param);
        } finally {
            // Runs even when writing throws, after the stream has been closed by the
            // try-with-resources.
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** "1.5 MB" from one MiB up, else whole KB (at least 1). */
    public static String formatSize(long bytes) {
        if (bytes >= 1024L * 1024L) {
            // E.g. 1,572,864 bytes gives "1.5 MB".
            return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        // Integer division truncates: 1,500 bytes gives 1 KB, and 300 bytes gives 0, raised to 1
        // KB.
        return Math.max(1, bytes / 1024L) + " KB";
    }
}
