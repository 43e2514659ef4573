// Stand-in for the game's AbstractTexture (not the game's code): a texture the manager keeps.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /** A short description for the launcher's {@code look} (stand-in only). */
    public String describe() {
        return getClass().getSimpleName();
    }

    @Override
    public void close() {}
}
