/*
 * Keeps an in-memory set of favourite screenshot keys, read once from a JSON array in the game's
 * config folder and rewritten in full after changes. Keys are paths relative to the screenshots
 * directory, so the same file always maps to the same key. Every public method goes through
 * load(), so whichever is called first triggers the read. toggle always saves, while moved and
 * removed save only when the old key was present.
 */
package cc.belrovel.ssoh.client.capture;

import cc.belrovel.ssoh.ScreenShotingOverhaul;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * Favourited screenshots, stored by path relative to the screenshots folder.
 */
public final class Favorites {

    /**
     * Null until the first load; a LinkedHashSet keeps insertion order, so the saved array lists
     * favourites in the order they were added.
     */
    private static Set<String> favorites;

    private Favorites() {
    }

    private static File file() {
        return new File(Minecraft.getInstance().gameDirectory, "config/screenshoting-overhaul-favorites.json");
    }

    private static synchronized Set<String> load() {
        // A failed or malformed read is logged and never retried, because the set is already
        // non-null; whatever entries were added before the failure are kept.
        if (favorites == null) {
            favorites = new LinkedHashSet<>();
            try {
                File f = file();
                if (f.isFile()) {
                    JsonArray array = JsonParser.parseString(Files.readString(f.toPath(), StandardCharsets.UTF_8)).getAsJsonArray();
                    array.forEach(element -> favorites.add(element.getAsString()));
                }
            } catch (Exception e) {
                ScreenShotingOverhaul.LOGGER.warn("Couldn't read favourites", e);
            }
        }
        return favorites;
    }

    private static synchronized void save() {
        try {
            File f = file();
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), new Gson().toJson(load()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ScreenShotingOverhaul.LOGGER.warn("Couldn't save favourites", e);
        }
    }

    /**
     * Example: with screenshots at /game/screenshots, /game/screenshots/panoramas/a.png gives
     * "panoramas/a.png"; Windows backslashes become '/' so keys match across platforms.
     */
    private static String key(File file) {
        return ScreenshotFiles.directory().toPath().toAbsolutePath()
                .relativize(file.toPath().toAbsolutePath()).toString().replace('\\', '/');
    }

    public static boolean isFavorite(File file) {
        return load().contains(key(file));
    }

    /**
     * @return whether the file is now a favourite
     */
    public static boolean toggle(File file) {
        String key = key(file);
        // remove returns true when the key was present, so now is false and the entry stays
        // removed; otherwise the key is added back.
        boolean now = !load().remove(key);
        if (now) {
            load().add(key);
        }
        save();
        return now;
    }

    public static void moved(File from, File to) {
        if (load().remove(key(from))) {
            load().add(key(to));
            save();
        }
    }

    public static void removed(File file) {
        if (load().remove(key(file))) {
            save();
        }
    }
}
