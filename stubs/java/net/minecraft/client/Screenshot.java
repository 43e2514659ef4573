// Stand-in for the game's Screenshot (not the game's code): reads the render target's frame and
// writes screenshots/<date>.png under the game directory, as the game does.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Copies the render target's pixels into a NativeImage with alpha forced opaque. grab shrinks the
 * image by an integer factor when that factor is above 1, adds _1, _2 to a date name that is
 * already taken, and passes the saved name or the IO error message to the callback.
 */
public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> callback) {
        grab(gameDirectory, null, target, 1, callback);
    }

    public static void grab(File gameDirectory, @Nullable String name, RenderTarget target, int downscale,
            Consumer<Component> callback) {
        takeScreenshot(target, image -> {
            File dir = new File(gameDirectory, "screenshots");
            dir.mkdirs();
            File file = name == null ? freeName(dir) : new File(dir, name);
            try (image) {
                BufferedImage out = image.toBufferedImage();
                if (downscale > 1) {
                    int w = out.getWidth() / downscale, h = out.getHeight() / downscale;
                    BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    small.getGraphics().drawImage(out.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING), 0, 0, null);
                    out = small;
                }
                // Encoded in memory and written in one go, as the game writes its screenshots.
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(out, "png", png);
                Files.write(file.toPath(), png.toByteArray());
                callback.accept(Component.literal("Saved screenshot as " + file.getName()));
            } catch (IOException e) {
                callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
            }
        });
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        BufferedImage frame = target.pixels;
        NativeImage image = new NativeImage(target.width, target.height, false);
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) image.setPixel(x, y, frame.getRGB(x, y) | 0xFF000000);
        }
        callback.accept(image);
    }

    private static File freeName(File dir) {
        String base = Util.getFilenameFormattedDateTime();
        File file = new File(dir, base + ".png");
        for (int i = 1; file.exists(); i++) file = new File(dir, base + "_" + i + ".png");
        return file;
    }
}
