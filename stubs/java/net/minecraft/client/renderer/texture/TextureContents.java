// Stand-in for the game's TextureContents (not the game's code): an image read from a resource.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

public record TextureContents(NativeImage image, @Nullable Object metadata) {
    public static TextureContents load(ResourceManager manager, Identifier id) throws IOException {
        Resource resource = manager.getResourceOrThrow(id);
        try (InputStream in = resource.open()) {
            return new TextureContents(NativeImage.read(in), null);
        }
    }
}
