// Stand-in for the game's ReloadableTexture (not the game's code): loads its contents from resources.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class ReloadableTexture extends AbstractTexture {
    private final Identifier resourceId;

    public ReloadableTexture(Identifier resourceId) {
        this.resourceId = resourceId;
    }

    public Identifier resourceId() {
        return resourceId;
    }

    public abstract TextureContents loadContents(ResourceManager manager) throws IOException;

    public abstract void apply(TextureContents contents);
}
