// Stand-in for the game's main render target (not the game's code): the last rendered frame's pixels.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public int width;
    public int height;
    /** What the last frame drew, at this target's size. */
    public BufferedImage pixels;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }
}
