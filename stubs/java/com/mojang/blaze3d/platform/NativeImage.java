// Stand-in for the game's NativeImage (not the game's code): ARGB pixels in a Java array.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * calloc is ignored; the array always starts zeroed.
     */
    public NativeImage(int width, int height, boolean calloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * There is no bounds check, so an x past the width reads into the next row, while the game's
     * NativeImage throws IllegalArgumentException.
     */
    public int getPixel(int x, int y) {
        checkOpen();
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        checkOpen();
        pixels[y * width + x] = argb;
    }

    /** The pixels as a Java image (stand-in helper for writing files). */
    public BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }

    private void checkOpen() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
    }

    @Override
    public void close() {
        pixels = null;
    }
}
