package cc.belrovel.ssoh.client.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The editor's pixels: a live ARGB image edited in place, and the texture that shows it.
 * Every pixel change bumps {@link #version()} and marks the texture for the next {@link #flushIfDirty()}.
 */
public final class CanvasImage {
    private static int counter;

    private final Identifier textureId = Identifier.fromNamespaceAndPath(
            "screenshoting-overhaul", "canvas/" + counter++);
    private BufferedImage image;
    private int version;
    private boolean dirty = true;
    private @Nullable DynamicTexture texture;

    private CanvasImage(BufferedImage image) {
        this.image = image;
    }

    public static CanvasImage load(File file) throws IOException {
        BufferedImage read = ImageIO.read(file);
        if (read == null) throw new IOException("Not a readable image: " + file);
        return new CanvasImage(copyOf(read));
    }

    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }

    /** The live image (TYPE_INT_ARGB); call {@link #markDirty()} after drawing on it. */
    public BufferedImage image() {
        return image;
    }

    public void markDirty() {
        version++;
        dirty = true;
    }

    /** Bumped by every pixel change, so a snapshot taken at one version stays valid until it moves. */
    public int version() {
        return version;
    }

    /** A new copy of the current pixels. */
    public BufferedImage snapshot() {
        return copyOf(image);
    }

    /** Puts back an earlier snapshot; the snapshot itself is only read. */
    public void restore(BufferedImage snapshot) {
        copyFrom(snapshot);
    }

    /** Takes the pixels (and size) of {@code source}; a same-size source is copied into the live image. */
    public void copyFrom(BufferedImage source) {
        if (source.getWidth() == image.getWidth() && source.getHeight() == image.getHeight()) {
            copyInto(source, image);
        } else {
            image = copyOf(source);
        }
        markDirty();
    }

    /** Keeps only the given rectangle, which must lie inside the image. */
    public void crop(int x, int y, int w, int h) {
        image = copyOf(image.getSubimage(x, y, w, h));
        markDirty();
    }

    /** Uploads the pixels if they changed; a new size registers a new texture under the same id. */
    public void flushIfDirty() {
        if (!dirty) return;
        dirty = false;
        int w = image.getWidth();
        int h = image.getHeight();
        // The image was made here, so its buffer is exactly w * h pixels, row by row.
        int[] argb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        texture = FastImages.upload(texture, argb, w, h, "ssoh_canvas", textureId);
    }

    public Identifier textureId() {
        return textureId;
    }

    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(textureId);
            texture = null;
        }
    }

    private static BufferedImage copyOf(BufferedImage source) {
        BufferedImage out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copyInto(source, out);
        return out;
    }

    /** Copies exactly, alpha included; {@code dst} is TYPE_INT_ARGB of the same size. */
    private static void copyInto(BufferedImage source, BufferedImage dst) {
        if (source.getType() == BufferedImage.TYPE_INT_ARGB) {
            source.copyData(dst.getRaster());
            return;
        }
        Graphics2D g = dst.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(source, 0, 0, null);
        g.dispose();
    }
}
