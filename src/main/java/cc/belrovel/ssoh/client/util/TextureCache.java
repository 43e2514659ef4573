package cc.belrovel.ssoh.client.util;

import java.io.File;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** PLACEHOLDER: being written. */
public final class TextureCache {
    private TextureCache() {
    }

    public record Loaded(Identifier id, int width, int height) {
    }

    public static @Nullable Loaded load(File file) {
        return null;
    }

    public static void invalidate(File file) {
    }
}
