// Stand-in for the game's TextureManager (not the game's code): keeps registered textures by id.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void registerAndLoad(Identifier id, ReloadableTexture texture) {
        try {
            texture.apply(texture.loadContents(Minecraft.getInstance().getResourceManager()));
        } catch (IOException e) {
            Minecraft.LOGGER.warn("Failed to load texture {}", id, e);
        }
        register(id, texture);
    }

    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = textures.get(id);
        // Only the panorama path loads on demand here; the game loads any unknown id, where this
        // gives the missing texture.
        if (texture == null && id.getPath().equals("textures/gui/title/background/panorama")) {
            texture = new CubeMapTexture(id);
            registerAndLoad(id, (CubeMapTexture) texture);
        }
        return texture == null ? MissingTexture.INSTANCE : texture;
    }

    public void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
