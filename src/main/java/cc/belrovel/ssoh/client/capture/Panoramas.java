package cc.belrovel.ssoh.client.capture;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.settings.Settings;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.CubeMapTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Storage for 360-degree captures, and which one is shown on the title screen.
 */
public final class Panoramas {

    private Panoramas() {
    }

    /**
     * What the title screen looks for.
     */
    public static final Identifier TITLE_PANORAMA = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");

    /**
     * Face size in the preview strip.
     */
    private static final int PREVIEW_FACE = 512;

    private static final String PREVIEW = "preview.png";

    /**
     * @return the folder panoramas are stored under, created on first use
     */
    public static File directory() {
        File dir = new File(ScreenshotFiles.directory(), "panoramas");
        dir.mkdirs();
        return dir;
    }

    public static File face(File panorama, int i) {
        return new File(panorama, "panorama_" + i + ".png");
    }

    public static File preview(File panorama) {
        return new File(panorama, PREVIEW);
    }

    public static File infoFile(File panorama) {
        return new File(panorama, "info.json");
    }

    /**
     * A panorama that is missing a face cannot be drawn as a cube map.
     */
    public static boolean isComplete(File panorama) {
        for (int i = 0; i < 6; i++) {
            if (!face(panorama, i).isFile()) {
                return false;
            }
        }
        return preview(panorama).isFile();
    }

    /**
     * Every complete panorama, newest first.
     */
    public static List<File> listAll() {
        // listFiles returns null on an I/O error, which yields an empty list. The sort uses the
        // strip's modification time, so rewriting a strip reorders the list.
        File[] dirs = directory().listFiles(File::isDirectory);
        List<File> list = new ArrayList<>();
        if (dirs != null) {
            for (File dir : dirs) {
                if (isComplete(dir)) {
                    list.add(dir);
                }
            }
        }
        list.sort(Comparator.<File>comparingLong(f -> preview(f).lastModified()).reversed());
        return list;
    }

    // ---- active selection ----

    private static File configFile() {
        return new File(Minecraft.getInstance().gameDirectory, "config/screenshoting-overhaul-panorama.txt");
    }

    private static final String CUBE_MAP_PATH = TITLE_PANORAMA.getPath();
    /**
     * The overlay vanilla draws over the title panorama.
     */
    private static final Identifier VANILLA_OVERLAY = Identifier.withDefaultNamespace("textures/gui/title/background/panorama_overlay.png");

    /**
     * Cached answer to whether a panorama is active, refreshed at most every two
     * seconds.
     */
    private static long activeCheckedAt;
    private static boolean activeCached;

    /**
     * Swaps the title screen's panorama textures for the preview or the active
     * panorama.
     *
     * @return the replacement, or {@code null} to leave it alone
     */
    public static @Nullable Identifier redirectTitleTexture(Identifier id) {
        // Only the cube map and overlay paths are considered; the namespace is checked separately
        // below.
        String path = id.getPath();
        boolean cubeMap = path.equals(CUBE_MAP_PATH);
        boolean overlay = !cubeMap && path.equals(VANILLA_OVERLAY.getPath());
        if (!cubeMap && !overlay) {
            return null;
        }

        // While a preview is shown, its cube map replaces the title panorama.
        if (previewFaces != null) {
            // While previewing, the cube map is replaced in any namespace. The overlay is
            // redirected only when it is not in the "minecraft" namespace.
            if (cubeMap) {
                return PREVIEW_CUBE_MAP;
            }
            return id.getNamespace().equals("minecraft") ? null : VANILLA_OVERLAY;
        }

        // Only ids outside "minecraft" are redirected, since the path already matches and a
        // "minecraft" cube map id would map to itself.
        if (!id.getNamespace().equals("minecraft") && hasActiveCached()) {
            return cubeMap ? TITLE_PANORAMA : VANILLA_OVERLAY;
        }
        return null;
    }

    /**
     * Where the captured panorama is shown before anything is committed.
     */
    public static final Identifier PREVIEW_CUBE_MAP = Identifier.fromNamespaceAndPath("screenshoting-overhaul", "textures/panorama_preview");

    /**
     * What the preview dialog is showing.
     */
    private static volatile BufferedImage @Nullable [] previewFaces;

    /**
     * The same faces, already converted for upload; each is handed over once.
     */
    private static NativeImage @Nullable [] preparedFaces;

    public static void setPreview(BufferedImage[] faces) {
        setPreview(faces, null);
    }

    public static void setPreview(BufferedImage[] faces, NativeImage @Nullable [] prepared) {
        // Both arrays are set before the texture is registered. preparedFaces is cleared right
        // after, so prepared faces are only available during registerAndLoad.
        previewFaces = faces;
        preparedFaces = prepared;
        Minecraft mc = Minecraft.getInstance();
        mc.getTextureManager().registerAndLoad(PREVIEW_CUBE_MAP, new CubeMapTexture(PREVIEW_CUBE_MAP));

        // Close whatever prepared faces the texture did not take.
        NativeImage[] left = preparedFaces;
        preparedFaces = null;
        if (left != null) {
            for (NativeImage image : left) {
                if (image != null) {
                    image.close();
                }
            }
        }
    }

    public static void clearPreview() {
        // The texture is released only if a preview was set.
        if (previewFaces != null) {
            previewFaces = null;
            Minecraft.getInstance().getTextureManager().release(PREVIEW_CUBE_MAP);
        }
    }

    /**
     * One face of the preview, ready to be uploaded.
     *
     * <p>Hands over a prepared face when there is one, and converts the face
     * itself otherwise.</p>
     */
    public static @Nullable NativeImage previewFace(int i) {
        // A local copy of the array reference. An out-of-range or already taken entry falls
        // through to converting the face itself. The caller owns the returned image.
        NativeImage[] prepared = preparedFaces;
        if (prepared != null && i >= 0 && i < prepared.length && prepared[i] != null) {
            // Handed over, so it is cleared from the array.
            NativeImage image = prepared[i];
            prepared[i] = null;
            return image;
        }

        BufferedImage[] faces = previewFaces;
        if (faces == null || i < 0 || i >= faces.length) {
            return null;
        }
        BufferedImage face = faces[i];
        NativeImage image = new NativeImage(face.getWidth(), face.getHeight(), false);
        int[] px = face.getRGB(0, 0, face.getWidth(), face.getHeight(), null, 0, face.getWidth());
        for (int y = 0; y < face.getHeight(); y++) {
            for (int x = 0; x < face.getWidth(); x++) {
                // Alpha is forced opaque. For example, 0x00336699 becomes 0xFF336699.
                image.setPixel(x, y, px[y * face.getWidth() + x] | 0xFF000000);
            }
        }
        return image;
    }

    /**
     * Writes the six faces, and the strip the card is drawn from.
     */
    public static void saveFaces(File panorama, BufferedImage[] faces) throws IOException {
        // Needs at least six faces. The strip is 2048x512, each of faces 0 to 3 scaled to 512
        // whatever its size.
        for (int i = 0; i < 6; i++) {
            ImageIO.write(faces[i], "png", face(panorama, i));
        }
        BufferedImage strip = new BufferedImage(PREVIEW_FACE * 4, PREVIEW_FACE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Only the four side faces: they wrap the horizon, which is what a
        // preview of fixed height needs to show.
        for (int i = 0; i < 4; i++) {
            g.drawImage(faces[i], i * PREVIEW_FACE, 0, PREVIEW_FACE, PREVIEW_FACE, null);
        }
        g.dispose();
        ImageIO.write(strip, "png", preview(panorama));
    }

    /**
     * A face scaled down to serve as a thumbnail.
     */
    public static BufferedImage thumbnailFace(BufferedImage face, int size) {
        // Returns the same image when it is already the requested size.
        return resize(face, size);
    }

    /**
     * Reloads the title screen's panorama texture.
     */
    public static void refreshTitle() {
        reloadTitleTexture();
    }

    /**
     * {@link #active} with the answer cached for two seconds.
     */
    private static boolean hasActiveCached() {
        long now = System.currentTimeMillis();
        // Refreshed when more than 2000 ms have passed. The timestamp starts at 0, so the first
        // call always checks.
        if (now - activeCheckedAt > 2000) {
            activeCheckedAt = now;
            activeCached = active() != null;
        }
        return activeCached;
    }

    private static @Nullable File active;
    private static boolean activeLoaded;

    /**
     * @return the panorama set as the title screen, or {@code null} if none is
     *     set or it is no longer complete
     */
    public static synchronized @Nullable File active() {
        // The config is read once. A read error leaves active null and is not retried, because
        // activeLoaded is already set. Later calls only recheck completeness.
        if (!activeLoaded) {
            activeLoaded = true;
            try {
                File config = configFile();
                if (config.isFile()) {
                    File dir = new File(Files.readString(config.toPath(), StandardCharsets.UTF_8).trim());
                    active = isComplete(dir) ? dir : null;
                }
            } catch (IOException e) {
                ScreenShotingOverhaul.LOGGER.warn("Failed to read panorama setting", e);
            }
        }
        // An incomplete panorama is not returned but stays chosen: while its faces are rewritten
        // (ImageIO deletes each file first), forgetting it would drop the title screen's choice.
        return active != null && isComplete(active) ? active : null;
    }

    public static boolean isActive(File panorama) {
        File current = active();
        // Compares absolute paths, not canonical ones, so two spellings of one folder, such as one
        // containing "..", do not match.
        return current != null && current.getAbsoluteFile().equals(panorama.getAbsoluteFile());
    }

    /**
     * @param panorama {@code null} to give the title screen back to vanilla
     */
    public static synchronized void setActive(@Nullable File panorama) {
        active = panorama;
        activeLoaded = true;
        // Update the cache right away.
        activeCached = panorama != null;
        activeCheckedAt = System.currentTimeMillis();
        try {
            File config = configFile();
            if (panorama == null) {
                Files.deleteIfExists(config.toPath());
            } else {
                config.getParentFile().mkdirs();
                // The absolute path is stored so active() finds the same folder regardless of the
                // working directory.
                Files.writeString(config.toPath(), panorama.getAbsolutePath(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            ScreenShotingOverhaul.LOGGER.warn("Failed to save panorama setting", e);
        }
        reloadTitleTexture();
    }

    /**
     * Registers the title panorama texture again, on the render thread.
     */
    private static void reloadTitleTexture() {
        Minecraft mc = Minecraft.getInstance();
        // Queued on the render thread, so this can be called from background threads.
        mc.execute(() -> mc.getTextureManager().registerAndLoad(TITLE_PANORAMA, new CubeMapTexture(TITLE_PANORAMA)));
    }

    // ---- capture ----

    private static boolean capturing;

    public static boolean isCapturing() {
        return capturing;
    }

    /**
     * Takes a panorama from where the player stands and writes all of it to disk.
     *
     * <p>The writing and resizing happen on a background thread.</p>
     *
     * @param onDone called with the new panorama, or {@code null} on failure
     */
    public static void capture(Consumer<@Nullable File> onDone) {
        Minecraft mc = Minecraft.getInstance();
        // Returns without calling onDone if a capture is running or there is no world or player.
        if (capturing || mc.level == null || mc.player == null) {
            return;
        }
        capturing = true;

        String name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        // Raw frames go to a scratch folder that is deleted once the panorama is
        // written.
        File work = new File(directory(), ".capture-" + name);
        Map<String, String> info = CaptureInfo.snapshot();
        int faceSize = Settings.panoramaFaceSize();

        // With the scratch folder as the game directory, Screenshot.grab puts the frames under its
        // "screenshots" subfolder, which is read below.
        OffscreenCapture.panorama(faceSize, work);

        File raw = new File(work, "screenshots");
        CompletableFuture.supplyAsync(() -> {
            try {
                File out = new File(directory(), name);
                out.mkdirs();
                BufferedImage[] faces = new BufferedImage[6];
                for (int i = 0; i < 6; i++) {
                    // A frame may not be on disk yet when panorama returns, so each one is polled
                    // for.
                    faces[i] = resize(awaitImage(new File(raw, "panorama_" + i + ".png")), faceSize);
                    ImageIO.write(faces[i], "png", face(out, i));
                }
                // The preview strip uses faces 0 to 3, the horizontal ring.
                BufferedImage strip = new BufferedImage(PREVIEW_FACE * 4, PREVIEW_FACE, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = strip.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                for (int i = 0; i < 4; i++) {
                    g.drawImage(faces[i], i * PREVIEW_FACE, 0, PREVIEW_FACE, PREVIEW_FACE, null);
                }
                g.dispose();
                // The info file and faces are written before the strip, and isComplete needs the
                // strip, so listAll skips the folder until it is fully written.
                if (info != null) {
                    CaptureInfo.writeJson(infoFile(out), info);
                }
                ImageIO.write(strip, "png", preview(out));
                return out;
            } catch (Exception e) {
                ScreenShotingOverhaul.LOGGER.error("Failed to save panorama", e);
                return null;
            } finally {
                // The scratch folder is removed on success and on failure.
                deleteRecursively(work);
            }
        }).thenAccept(result -> mc.execute(() -> {
            capturing = false;
            onDone.accept(result);
        }));
    }

    /**
     * Polls until the file can be read as an image, for up to a minute.
     */
    private static BufferedImage awaitImage(File file) throws IOException, InterruptedException {
        // Empty files are skipped. ImageIO.read returns null when no reader recognises the data
        // yet, which is retried. After 60 s an IOException is thrown.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            if (file.isFile() && file.length() > 0) {
                try {
                    BufferedImage image = ImageIO.read(file);
                    if (image != null) {
                        return image;
                    }
                } catch (IOException ignored) {
                    // Not fully written yet.
                }
            }
            Thread.sleep(100);
        }
        throw new IOException("Timed out waiting for " + file);
    }

    /**
     * Halves the image while it stays at or above the target size, then scales
     * it to the exact size.
     */
    private static BufferedImage resize(BufferedImage src, int size) {
        // Assumes square images, since only width is compared. Halving first keeps bilinear
        // scaling from skipping source pixels. For example, 4096 goes to 2048 and then 1024 for
        // size 1024, or 4096 goes to 2048 and is then scaled to 1500.
        if (src.getWidth() == size && src.getHeight() == size) {
            return src;
        }
        BufferedImage current = src;
        while (current.getWidth() / 2 >= size) {
            current = scaled(current, current.getWidth() / 2, current.getHeight() / 2);
        }
        return current.getWidth() == size ? current : scaled(current, size, size);
    }

    private static BufferedImage scaled(BufferedImage src, int w, int h) {
        // The RGB output drops any alpha.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static void deleteRecursively(File file) {
        // Children are deleted first so each directory is empty when removed. listFiles is null
        // for plain files, and failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
