// Stand-in for the game's DynamicTexture (not the game's code): a texture backed by a NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private @Nullable NativeImage pixels;
    public int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public @Nullable NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null) this.pixels.close();
        this.pixels = pixels;
    }

    public void upload() {
        // Only counts calls here; the game's upload sends the pixels to the GPU texture.
        uploads++;
    }

    @Override
    public String describe() {
        return label.get() + (pixels == null ? "" : " " + pixels.getWidth() + "x" + pixels.getHeight());
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
