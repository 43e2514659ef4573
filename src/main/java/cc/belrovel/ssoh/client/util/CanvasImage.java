package cc.belrovel.ssoh.client.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import net.minecraft.resources.Identifier;

/** PLACEHOLDER: being written. */
public final class CanvasImage {
    public static CanvasImage load(File file) throws IOException {
        throw new IOException("not written");
    }

    public int width() { return 0; }
    public int height() { return 0; }
    public BufferedImage image() { return null; }
    public void markDirty() { }
    public int version() { return 0; }
    public BufferedImage snapshot() { return null; }
    public void restore(BufferedImage image) { }
    public void copyFrom(BufferedImage image) { }
    public void crop(int x, int y, int w, int h) { }
    public void flushIfDirty() { }
    public Identifier textureId() { return null; }
    public void close() { }
}
