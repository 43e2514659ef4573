package cc.belrovel.ssoh.client.util;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Moves pixels between Java images, ARGB arrays and native images, and runs preview work. */
public final class FastImages {
    private FastImages() {
    }

    /** One background thread, so preview jobs run one at a time and may share a scratch buffer. */
    public static final ExecutorService PREVIEW_WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ssoh-preview");
        thread.setDaemon(true);
        return thread;
    });

    public static NativeImage toNative(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        return toNative(image.getRGB(0, 0, w, h, null, 0, w), w, h);
    }

    /** A new native image with the ARGB pixels, alpha kept. */
    public static NativeImage toNative(int[] argb, int w, int h) {
        NativeImage image = new NativeImage(w, h, false);
        copyInto(argb, w, h, image);
        return image;
    }

    public static void copyInto(int[] argb, int w, int h, NativeImage dst) {
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) dst.setPixel(x, y, argb[row + x]);
        }
    }

    /**
     * Shows the ARGB pixels under {@code id}: a texture of the same size takes them in place;
     * otherwise a new one is registered under the same id and returned.
     */
    public static DynamicTexture upload(@Nullable DynamicTexture texture, int[] argb, int w, int h, String label, Identifier id) {
        NativeImage pixels = texture != null ? texture.getPixels() : null;
        if (pixels != null && pixels.getWidth() == w && pixels.getHeight() == h) {
            copyInto(argb, w, h, pixels);
            texture.upload();
            return texture;
        }
        DynamicTexture fresh = new DynamicTexture(() -> label, toNative(argb, w, h));
        Minecraft.getInstance().getTextureManager().register(id, fresh);
        return fresh;
    }

    /** The image scaled down so its longer side is at most {@code maxSide}; smaller images as they are. */
    public static BufferedImage fit(BufferedImage image, int maxSide) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (Math.max(w, h) <= maxSide) return image;
        double scale = maxSide / (double) Math.max(w, h);
        int nw = Math.max(1, (int) Math.round(w * scale));
        int nh = Math.max(1, (int) Math.round(h * scale));
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, nw, nh, null);
        g.dispose();
        return out;
    }
}
