package cc.belrovel.ssoh.client.util;

import cc.belrovel.ssoh.ScreenShotingOverhaul;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.sdl.SDL_DialogFileFilter;
import org.lwjgl.system.MemoryUtil;

/**
 * Opens native file dialogs via LWJGL's SDL3 dialog bindings.
 * Asynchronous: returns immediately and delivers the chosen path on the render thread.
 */
public final class SaveDialog {

    /** Keeps the callback and native filter allocations alive until the dialog resolves. */
    private record Pending(SDL_DialogFileCallback callback,
                           SDL_DialogFileFilter.@Nullable Buffer filters,
                           @Nullable ByteBuffer name, @Nullable ByteBuffer pattern) {
        /**
         * This frees the callback and every native buffer it refers to. It runs once, after the
         * dialog has resolved.
         */
        void free() {
            callback.free();
            if (filters != null) filters.free();
            if (name != null) MemoryUtil.memFree(name);
            if (pattern != null) MemoryUtil.memFree(pattern);
        }
    }

    /**
     * Only one dialog can be open at a time. This is cleared inside the mc.execute task, just
     * before onResult runs.
     */
    private static SaveDialog.@Nullable Pending pending;

    private SaveDialog() {
    }

    /** Opens a native folder picker; the result (or null if cancelled) is delivered on the render thread. */
    public static boolean chooseFolder(Consumer<@Nullable File> onResult) {
        if (pending != null) return false; // a dialog is already open
        Minecraft mc = Minecraft.getInstance();

        // The callback passes its result through mc.execute, so pending and onResult are only
        // touched on the render thread.
        SDL_DialogFileCallback callback = SDL_DialogFileCallback.create((userdata, fileList, filter) -> {
            // fileList points to a list of C strings; its first entry is the chosen path.
            File chosen = null;
            // A NULL list means the dialog failed. A list whose first entry is NULL or empty (zenity's
            // Escape) means the user cancelled. Both deliver null.
            if (fileList != MemoryUtil.NULL) {
                long first = MemoryUtil.memGetAddress(fileList);
                String path = first != MemoryUtil.NULL ? MemoryUtil.memUTF8(first) : "";
                if (!path.isEmpty()) chosen = new File(path);
            } else {
                ScreenShotingOverhaul.LOGGER.warn("Folder dialog failed: {}", SDLError.SDL_GetError());
            }
            final File folder = chosen;
            mc.execute(() -> {
                // Copy out then clear before invoking, so a new dialog opened from the result isn't blocked.
                SaveDialog.Pending p = pending;
                pending = null;
                if (p != null) p.free();
                onResult.accept(folder);
            });
        });

        // This is set before the dialog is shown, so the callback always finds an entry to free.
        pending = new SaveDialog.Pending(callback, null, null, null);
        // The dialog starts in Downloads if that folder exists, otherwise in the home folder.
        File downloads = new File(System.getProperty("user.home"), "Downloads");
        File start = downloads.isDirectory() ? downloads : new File(System.getProperty("user.home"));
        SDLDialog.SDL_ShowOpenFolderDialog(callback, MemoryUtil.NULL,
                mc.getWindow().handle(), start.getAbsolutePath(), false);
        return true;
    }

    /**
     * Opens the native save dialog. The chosen path (or null if cancelled) is delivered
     * on the render thread. Returns false if a dialog is already pending.
     */
    public static boolean show(String defaultFileName, ImageExport.Format format, Consumer<@Nullable File> onResult) {
        if (pending != null) return false; // a dialog is already open
        Minecraft mc = Minecraft.getInstance();

        // The filter (name + extension patterns) lives in native memory; keep it until the
        // callback resolves, then free it with the pending entry.
        ByteBuffer name = MemoryUtil.memUTF8(format.label + " image");
        ByteBuffer pattern = MemoryUtil.memUTF8(format.pattern);
        // There is a single filter entry.
        SDL_DialogFileFilter.Buffer filters = SDL_DialogFileFilter.calloc(1);
        filters.get(0).name(name).pattern(pattern);

        SDL_DialogFileCallback callback = SDL_DialogFileCallback.create((userdata, fileList, filter) -> {
            // fileList points to a list of C strings; its first entry is the chosen path.
            File chosen = null;
            if (fileList != MemoryUtil.NULL) {
                long first = MemoryUtil.memGetAddress(fileList);
                String path = first != MemoryUtil.NULL ? MemoryUtil.memUTF8(first) : "";
                if (!path.isEmpty()) chosen = withExtension(new File(path), format);
            } else {
                ScreenShotingOverhaul.LOGGER.warn("Save dialog failed: {}", SDLError.SDL_GetError());
            }
            final File result = chosen;
            mc.execute(() -> {
                // Copy out then clear before invoking, so a new dialog opened from the result isn't blocked.
                SaveDialog.Pending p = pending;
                pending = null;
                if (p != null) p.free();
                onResult.accept(result);
            });
        });

        pending = new SaveDialog.Pending(callback, filters, name, pattern);

        File downloads = new File(System.getProperty("user.home"), "Downloads");
        // The start path includes the default name and extension, so the dialog opens with it
        // filled in.
        File start = new File(downloads.isDirectory() ? downloads : new File(System.getProperty("user.home")),
                defaultFileName + "." + format.extension);
        SDLDialog.SDL_ShowSaveFileDialog(callback, MemoryUtil.NULL,
                mc.getWindow().handle(), filters, start.getAbsolutePath());
        return true;
    }

    /** Appends the format extension if the typed name lacks an accepted one. */
    private static File withExtension(File file, ImageExport.Format format) {
        // The match ignores case and checks each ';'-separated entry of the pattern. For example,
        // with "jpg;jpeg", "a.JPEG" is kept as is, while "a" becomes "a.jpg" if the extension is
        // "jpg".
        String lower = file.getName().toLowerCase(Locale.ROOT);
        for (String ext : format.pattern.split(";")) {
            if (lower.endsWith("." + ext)) return file;
        }
        return new File(file.getParentFile(), file.getName() + "." + format.extension);
    }
}
