// Stand-in for the game's missing-texture texture (not the game's code).
package net.minecraft.client.renderer.texture;

public final class MissingTexture extends AbstractTexture {
    public static final MissingTexture INSTANCE = new MissingTexture();

    @Override
    public String describe() {
        return "missing";
    }
}
