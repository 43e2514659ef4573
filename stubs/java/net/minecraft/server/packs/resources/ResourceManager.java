// Stand-in for the game's ResourceManager (not the game's code): assets/<namespace>/<path> read from
// the game directory's resourcepacks/<pack>/ folders first, then from the class path. The game's
// own art is not here: a missing minecraft:textures/**.png is a plain 16x16 tile of one colour.
package net.minecraft.server.packs.resources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

/**
 * Looks a path up in each folder under resourcepacks, in no set order, then on the class path,
 * then fakes one-colour PNGs for missing game textures; the game reads only enabled packs, zipped
 * ones too, in their chosen order.
 */
public class ResourceManager {
    private final File packs;

    public ResourceManager(File gameDirectory) {
        this.packs = new File(gameDirectory, "resourcepacks");
    }

    public Optional<Resource> getResource(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        File[] dirs = packs.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                File file = new File(dir, path);
                if (file.isFile()) return Optional.of(() -> new FileInputStream(file));
            }
        }
        if (ResourceManager.class.getClassLoader().getResource(path) != null) {
            return Optional.of(() -> ResourceManager.class.getClassLoader().getResourceAsStream(path));
        }
        if (id.getNamespace().equals("minecraft") && id.getPath().startsWith("textures/") && id.getPath().endsWith(".png")) {
            return Optional.of(() -> plainTile(id));
        }
        return Optional.empty();
    }

    public Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    private static InputStream plainTile(Identifier id) {
        BufferedImage tile = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        int color = 0xFF000000 | (id.getPath().hashCode() & 0xFFFFFF);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) tile.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(tile, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
