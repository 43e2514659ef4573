package cc.belrovel.ssoh.client.util;

import cc.belrovel.ssoh.ScreenShotingOverhaul;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.sdl.SDLClipboard;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDL_ClipboardCleanupCallback;
import org.lwjgl.sdl.SDL_ClipboardDataCallback;
import org.lwjgl.system.MemoryUtil;

/**
 * Puts images on the system clipboard as PNG through SDL3. SDL asks for the bytes only when another
 * program pastes, so each offer's bytes stay in native memory until SDL's cleanup callback says the
 * clipboard has moved on.
 */
public final class ClipboardImage {
    /** Offers SDL may still ask for, by the userdata given with each. Touched on the game thread only. */
    private static final Map<Long, ByteBuffer> OFFERS = new HashMap<>();
    private static long nextOffer = 1;

    // Made once and never freed: SDL may call them for as long as it holds an offer.
    private static @Nullable SDL_ClipboardDataCallback dataCallback;
    private static @Nullable SDL_ClipboardCleanupCallback cleanupCallback;
    private static @Nullable PointerBuffer mimeTypes;

    private ClipboardImage() {
    }

    /**
     * Encodes the image as PNG in the background, then offers it on the game thread. Completes with
     * whether the clipboard took it (false e.g. with no display), never exceptionally.
     */
    public static CompletableFuture<Boolean> copy(BufferedImage image) {
        Minecraft mc = Minecraft.getInstance();
        return CompletableFuture.supplyAsync(() -> png(image))
                .thenCompose(bytes -> {
                    CompletableFuture<Boolean> offered = new CompletableFuture<>();
                    mc.execute(() -> {
                        try {
                            offered.complete(offer(bytes));
                        } catch (Throwable t) { // e.g. SDL's natives missing
                            offered.completeExceptionally(t);
                        }
                    });
                    return offered;
                })
                .exceptionally(e -> {
                    ScreenShotingOverhaul.LOGGER.warn("Couldn't copy image to the clipboard", e);
                    return false;
                });
    }

    private static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "png", out)) throw new IOException("No PNG writer");
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Hands the PNG to SDL; runs on the game thread. */
    private static boolean offer(byte[] png) {
        if (dataCallback == null) {
            dataCallback = SDL_ClipboardDataCallback.create(ClipboardImage::data);
            cleanupCallback = SDL_ClipboardCleanupCallback.create(ClipboardImage::free);
            mimeTypes = MemoryUtil.memAllocPointer(1).put(0, MemoryUtil.memUTF8("image/png"));
        }
        ByteBuffer bytes = MemoryUtil.memAlloc(png.length).put(png).flip();
        long id = nextOffer++;
        OFFERS.put(id, bytes);
        // Setting new data cleans up the previous offer through the cleanup callback.
        if (SDLClipboard.SDL_SetClipboardData(dataCallback, cleanupCallback, id, mimeTypes)) return true;
        ScreenShotingOverhaul.LOGGER.warn("Couldn't copy image to the clipboard: {}", SDLError.SDL_GetError());
        free(id);
        return false;
    }

    /** SDL's request for the bytes: their address, with their length written to {@code size}. */
    private static long data(long userdata, long mimeType, long size) {
        ByteBuffer bytes = mimeType != MemoryUtil.NULL && MemoryUtil.memUTF8(mimeType).equals("image/png")
                ? OFFERS.get(userdata) : null;
        MemoryUtil.memPutAddress(size, bytes == null ? 0 : bytes.remaining());
        return bytes == null ? MemoryUtil.NULL : MemoryUtil.memAddress(bytes);
    }

    private static void free(long userdata) {
        ByteBuffer bytes = OFFERS.remove(userdata);
        if (bytes != null) MemoryUtil.memFree(bytes);
    }
}
