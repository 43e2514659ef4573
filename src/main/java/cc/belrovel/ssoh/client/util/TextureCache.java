package cc.belrovel.ssoh.client.util;

import cc.belrovel.ssoh.ScreenShotingOverhaul;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Image files as textures, for thumbnails and the viewer. {@link #load} never blocks: the file is
 * decoded in the background and the texture registered on the game thread, and until then it
 * returns null.
 */
public final class TextureCache {
    /** Longest side of a cached texture; larger images are scaled down to it. */
    private static final int MAX_SIDE = 1280;

    private static final ExecutorService DECODER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "ssoh-texture-cache");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<File, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private TextureCache() {
    }

    /** A registered texture; width and height are the source image's, not the texture's. */
    public record Loaded(Identifier id, int width, int height) {
    }

    /**
     * One file's state. It stays in the map while loading, once loaded and after a failure (so a
     * failure isn't retried every frame); only {@link #invalidate} removes it.
     */
    private static final class Entry {
        final Identifier id = Identifier.fromNamespaceAndPath(
                "screenshoting-overhaul", "texture_cache/" + COUNTER.getAndIncrement());
        volatile @Nullable Loaded loaded;
    }

    /** The file's texture, or null while it loads or if it couldn't be read. */
    public static @Nullable Loaded load(File file) {
        Entry entry = ENTRIES.get(file);
        if (entry == null) {
            Entry fresh = new Entry();
            entry = ENTRIES.putIfAbsent(file, fresh);
            if (entry == null) {
                entry = fresh;
                DECODER.execute(() -> decode(file, fresh));
            }
        }
        return entry.loaded;
    }

    /** Releases the file's texture and forgets it, so the next {@link #load} reads the file again. */
    public static void invalidate(File file) {
        Entry entry = ENTRIES.remove(file);
        if (entry == null) return;
        // Released on the game thread, after any registration already queued there (which sees
        // the entry gone and drops its image).
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().getTextureManager().release(entry.id));
    }

    private static void decode(File file, Entry entry) {
        if (ENTRIES.get(file) != entry) return; // invalidated while queued
        BufferedImage image;
        try {
            image = ImageIO.read(file);
        } catch (Exception e) {
            ScreenShotingOverhaul.LOGGER.warn("Couldn't read image {}", file, e);
            return;
        }
        if (image == null) {
            ScreenShotingOverhaul.LOGGER.warn("Couldn't read image {}: unknown format", file);
            return;
        }
        if (ENTRIES.get(file) != entry) return;
        int width = image.getWidth();
        int height = image.getHeight();
        NativeImage pixels = FastImages.toNative(FastImages.fit(image, MAX_SIDE));
        Minecraft.getInstance().execute(() -> {
            if (ENTRIES.get(file) != entry) {
                pixels.close();
                return;
            }
            Minecraft.getInstance().getTextureManager().register(entry.id, new DynamicTexture(() -> "ssoh_cached", pixels));
            entry.loaded = new Loaded(entry.id, width, height);
        });
    }
}
