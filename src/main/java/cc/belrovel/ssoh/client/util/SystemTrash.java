package cc.belrovel.ssoh.client.util;

import cc.belrovel.ssoh.ScreenShotingOverhaul;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Moves files to the running OS's own trash / recycle bin via CLI, so deleted photos can be
 * restored from the desktop.
 */
public final class SystemTrash {

    private SystemTrash() {
    }

    /** Human name of the OS trash, for UI copy ("Move to Trash" vs "Move to Recycle Bin"). */
    public static String trashName() {
        // This checks os.name for "win". Any other OS reports "Trash".
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win") ? "Recycle Bin" : "Trash";
    }

    /**
     * Best-effort move of {@code file} to the OS trash via native CLI. If that fails or times out,
     * falls back to permanent deletion; returns whether it went to the trash.
     *
     * @return {@code true} if it was moved to the trash, {@code false} if it was deleted outright.
     */
    public static boolean moveToTrash(File file) throws Exception {
        String path = file.getAbsolutePath();
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

        List<String> command;
        if (os.contains("mac")) {
            // The path is passed as argv[0], not spliced into the script, so it needs no quoting.
            // The thrown error makes the exit code non-zero.
            command = List.of("osascript", "-l", "JavaScript", "-e",
                    "function run(argv) { ObjC.import('Foundation'); if (!$.NSFileManager.defaultManager"
                            + ".trashItemAtURLResultingItemURLError($.NSURL.fileURLWithPath(argv[0]), null, null))"
                            + " { throw new Error('trash failed'); } }",
                    path);
        } else if (os.contains("win")) {
            // The path is passed the same way, here as $args[0]. Folders and files need different
            // calls.
            command = List.of("powershell", "-NoProfile", "-Command",
                    "Add-Type -AssemblyName Microsoft.VisualBasic; if (Test-Path -PathType Container $args[0])"
                            + " { [Microsoft.VisualBasic.FileIO.FileSystem]::DeleteDirectory($args[0],"
                            + " 'OnlyErrorDialogs', 'SendToRecycleBin') } else"
                            + " { [Microsoft.VisualBasic.FileIO.FileSystem]::DeleteFile($args[0],"
                            + " 'OnlyErrorDialogs', 'SendToRecycleBin') }",
                    path);
        } else {
            // Linux / BSD: the freedesktop trash, via GLib's CLI.
            command = List.of("gio", "trash", path);
        }

        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Success needs all three things: the process ended within 15 seconds, it exited with
            // 0, and the file is gone. Anything else falls through to permanent deletion.
            if (process.waitFor(15, TimeUnit.SECONDS) && process.exitValue() == 0 && !file.exists()) {
                return true;
            }
            // This kills the process if it is still running after a timeout or failure.
            process.destroy();
        } catch (Exception e) {
            ScreenShotingOverhaul.LOGGER.warn("Couldn't move {} to the {}", file, trashName(), e);
        }

        // No trash available (headless box, missing CLI): delete it outright rather than keep a file
        // the user asked to get rid of.
        deleteRecursively(file);
        return false;
    }

    /**
     * Children are deleted first, because a directory must be empty to delete it. listFiles
     * returns null for a plain file. A path that is already gone is not an error.
     */
    private static void deleteRecursively(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }
}
