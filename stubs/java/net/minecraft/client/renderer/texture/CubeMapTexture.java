// Stand-in for the game's CubeMapTexture (not the game's code): six faces, <base>_0.png to _5.png,
// each loaded through TextureContents.load.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class CubeMapTexture extends ReloadableTexture {
    private final List<NativeImage> faces = new ArrayList<>();

    public CubeMapTexture(Identifier resourceId) {
        super(resourceId);
    }

    @Override
    public TextureContents loadContents(ResourceManager manager) throws IOException {
        Identifier base = resourceId();
        TextureContents first = TextureContents.load(manager, base.withSuffix("_0.png"));
        NativeImage stacked = new NativeImage(first.image().getWidth(), first.image().getHeight() * 6, false);
        copy(first.image(), stacked, 0);
        for (int i = 1; i < 6; i++) {
            TextureContents face = TextureContents.load(manager, base.withSuffix("_" + i + ".png"));
            copy(face.image(), stacked, i);
        }
        return new TextureContents(stacked, null);
    }

    /**
     * A face of another size is clipped or left partly blank here; the game rejects a cube map
     * whose faces differ in size.
     */
    private static void copy(NativeImage face, NativeImage stacked, int index) {
        int size = stacked.getWidth();
        for (int y = 0; y < Math.min(size, face.getHeight()); y++)
            for (int x = 0; x < Math.min(size, face.getWidth()); x++)
                stacked.setPixel(x, index * size + y, face.getPixel(x, y));
        face.close();
    }

    @Override
    public void apply(TextureContents contents) {
        // Splits the stacked image back into six square faces kept in memory; the game uploads it
        // as a cube-map texture instead.
        faces.forEach(NativeImage::close);
        faces.clear();
        NativeImage stacked = contents.image();
        int size = stacked.getWidth();
        for (int i = 0; i < 6; i++) {
            NativeImage face = new NativeImage(size, size, false);
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++) face.setPixel(x, y, stacked.getPixel(x, i * size + y));
            faces.add(face);
        }
        stacked.close();
    }

    /** One loaded face (stand-in helper, so a run can see what the skybox shows). */
    public NativeImage face(int index) {
        return faces.get(index);
    }

    @Override
    public String describe() {
        if (faces.isEmpty()) return resourceId() + " (empty)";
        NativeImage f = faces.get(0);
        return resourceId() + " " + f.getWidth() + "px, face 0 centre #"
                + Integer.toHexString(f.getPixel(f.getWidth() / 2, f.getHeight() / 2) & 0xFFFFFF);
    }
}
