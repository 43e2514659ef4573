package cc.belrovel.ssoh.client.gui.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.belrovel.ssoh.TestGame;
import cc.belrovel.ssoh.client.capture.CaptureInfo;
import cc.belrovel.ssoh.client.capture.Favorites;
import cc.belrovel.ssoh.client.capture.Panoramas;
import cc.belrovel.ssoh.client.capture.ScreenshotFiles;
import cc.belrovel.ssoh.client.capture.ScreenshotWatcher;
import cc.belrovel.ssoh.client.settings.SsohOneConfig;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.Test;

import stubhost.UploadHost;

/**
 * The gallery's jobs played as a user plays them: at GUI 640×360 the window is 592×312 at 24,24,
 * four 134 px cards a row from x 36 (144 apart), rows from y 75 (115 apart). A card's discs sit 8
 * px down: download +50, copy +70, info +90, delete +110; its name row 82 px down: title +76,
 * rename +94, star +112. Header buttons: sort 508, reset 534, folder 560, close 586 (y 32).
 */
class GalleryJobsTest {
    static File dir;

    // ── shared with ViewerJobsTest ──────────────────────────────────────────

    /** An empty library, a world, no screen open, and the gallery's kept sort and filter at their defaults. */
    static void fresh() throws Exception {
        dir = TestGame.emptyScreenshots();
        TestGame.play("world");
        for (String name : new String[]{"sort", "filter"}) {
            Field field = ScreenshotGalleryScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType().getEnumConstants()[0]);
        }
    }

    /** A noisy {@code side}² screenshot with the given age in seconds (bigger side, bigger file). */
    static File shot(String name, int side, long second, Map<String, String> info) throws Exception {
        File file = new File(dir, name + ".png");
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(side);
        for (int i = 0; i < side * side; i++) image.setRGB(i % side, i / side, random.nextInt());
        ScreenshotWatcher.ignore(file); // not a fresh capture
        ImageIO.write(image, "png", file);
        if (info != null) CaptureInfo.write(file, info);
        file.setLastModified(second * 1000);
        return file;
    }

    static File panorama(String name, long second) throws Exception {
        File pano = new File(Panoramas.directory(), name);
        pano.mkdirs();
        BufferedImage face = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 6; i++) ImageIO.write(face, "png", Panoramas.face(pano, i));
        ImageIO.write(new BufferedImage(24, 4, BufferedImage.TYPE_INT_RGB), "png", Panoramas.preview(pano));
        CaptureInfo.writeJson(Panoramas.infoFile(pano), Map.of("world", "Skyblock"));
        Panoramas.preview(pano).setLastModified(second * 1000);
        return pano;
    }

    static void openGallery() {
        TestGame.play("key G", "tick", "wait 300", "move 5 5");
    }

    static int cardX(int i) {
        return 36 + i % 4 * 144;
    }

    static int cardY(int i) {
        return 75 + i / 4 * 115;
    }

    static void click(int x, int y, String... button) {
        TestGame.play("click " + x + " " + y + (button.length > 0 ? " " + button[0] : ""), "wait 150");
    }

    static DrawnText text(String text) {
        return TestGame.MC.lastFrame.texts.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
    }

    static void clickText(String label) {
        DrawnText t = text(label);
        assertNotNull(t, label + " isn't on screen:\n" + TestGame.look());
        click(t.x() + 2, t.y() + 3);
    }

    static boolean shows(String text) {
        return text(text) != null;
    }

    /** The cards' names in grid order. */
    static List<String> names() {
        TestGame.play("move 5 5");
        List<String> names = new ArrayList<>();
        for (DrawnText t : TestGame.MC.lastFrame.texts) {
            if ((t.y() - 156) % 115 == 0 && t.y() >= 156 && (t.x() - 43) % 144 == 0) names.add(t.text());
        }
        return names;
    }

    // ── jobs ────────────────────────────────────────────────────────────────

    /** Job 10: each sort order and each "show" filter from the header's menu. */
    @Test
    void sortAndShow() throws Exception {
        fresh();
        shot("b", 120, 1000, null);
        File a = shot("a", 2, 2000, null);
        panorama("pano", 3000);
        File c = shot("c", 60, 4000, null);
        ScreenshotFiles.backupOriginal(a); // "a" is edited
        openGallery();
        String[] sorts = {"Newest first", "Oldest first", "Largest first", "Smallest first", "Name (A–Z)"};
        List<List<String>> orders = List.of(List.of("c", "pano", "a", "b"), List.of("b", "a", "pano", "c"),
                List.of("b", "c", "pano", "a"), List.of("a", "pano", "c", "b"), List.of("a", "b", "c", "pano"));
        for (int i = 0; i < sorts.length; i++) {
            click(519, 43);
            clickText(sorts[i]);
            assertEquals(orders.get(i), names(), sorts[i]);
        }
        click(519, 43);
        clickText("Favourites");
        assertEquals(List.of(), names());
        assertTrue(shows("No matches"), "an empty filter names an empty query");
        if (!Favorites.isFavorite(c)) Favorites.toggle(c);
        String[] shows = {"Favourites", "Edited", "Screenshots only", "Panoramas only", "Everything"};
        List<List<String>> shown = List.of(List.of("c"), List.of("a"), List.of("a", "b", "c"), List.of("pano"),
                List.of("a", "b", "c", "pano"));
        for (int i = 0; i < shows.length; i++) {
            click(519, 43);
            clickText(shows[i]);
            assertEquals(shown.get(i), names(), shows[i]);
        }
    }

    /** Job 11: every typed word must match the name or the capture info, in any order. */
    @Test
    void searchByNameAndCaptureInfo() throws Exception {
        fresh();
        shot("nether base", 8, 1000, Map.of("world", "Hardcore Run", "biome", "minecraft:crimson_forest"));
        shot("spawn", 8, 2000, Map.of("server", "Hypixel"));
        panorama("tower", 3000);
        openGallery();
        click(350, 43);
        TestGame.play("type base");
        assertEquals(List.of("nether base"), names());
        assertTrue(shows("1 / 3"));
        for (String[] query : new String[][]{{"forest nether", "nether base"}, {"HYPIXEL", "spawn"}, {"360", "tower"}}) {
            TestGame.play("key ctrl+A", "type " + query[0], "wait 300"); // the capture index is read in the background
            assertEquals(List.of(query[1]), names(), query[0]);
        }
        TestGame.play("key ctrl+A", "type hardcore zzz");
        assertTrue(shows("No matches for \"hardcore zzz\""));
        TestGame.play("key Esc");
        assertEquals(List.of("tower", "spawn", "nether base"), names());
    }

    /** Job 12: the star on a card, then the bar's toggle over a mixed selection. */
    @Test
    void favouriteOneAndSelection() throws Exception {
        fresh();
        File[] files = {shot("x", 8, 3000, null), shot("y", 8, 2000, null), shot("z", 8, 1000, null)};
        openGallery();
        click(cardX(0) + 120, cardY(0) + 90);
        assertTrue(Favorites.isFavorite(files[0]) && shows("Added to favourites"));
        for (int i = 0; i < 3; i++) click(cardX(i) + 60, cardY(i) + 30, "ctrl+left");
        clickText("Favourite");
        assertTrue(shows("Added 3 items to favourites"));
        for (File f : files) assertTrue(Favorites.isFavorite(f));
        clickText("Unfavourite");
        assertTrue(shows("Removed 3 items from favourites"));
        for (File f : files) assertFalse(Favorites.isFavorite(f));
    }

    /** Job 13: a refused name shows why and renames nothing; a good one moves side files and the star. */
    @Test
    void renameWithValidation() throws Exception {
        fresh();
        shot("taken", 8, 1000, null);
        File old = shot("old", 8, 2000, null);
        File state = ScreenshotFiles.editStateOf(old);
        state.getParentFile().mkdirs();
        Files.writeString(state.toPath(), "{}");
        Favorites.toggle(old);
        openGallery();
        click(cardX(0) + 102, cardY(0) + 90);
        TestGame.play("type a:b");
        assertTrue(shows("Can't contain \":\""), TestGame.look());
        TestGame.play("key Enter", "key ctrl+A", "type taken");
        assertTrue(shows("Something with that name already exists"));
        TestGame.play("key Enter");
        assertTrue(old.isFile(), "a refused name renamed the file");
        TestGame.play("key ctrl+A", "type new name", "key Enter");
        File renamed = new File(dir, "new name.png");
        assertTrue(renamed.isFile() && !old.exists() && shows("Renamed to new name"));
        assertTrue(ScreenshotFiles.editStateOf(renamed).isFile() && !state.exists());
        assertTrue(Favorites.isFavorite(renamed));
        assertEquals(List.of("new name", "taken"), names());
    }

    /** Job 14: from the card's menu; a screenshot keeps its side files, a panorama its folder. */
    @Test
    void duplicate() throws Exception {
        fresh();
        panorama("pano", 1000);
        File shot = shot("shot", 8, 2000, null);
        ScreenshotFiles.backupOriginal(shot);
        openGallery();
        for (int i = 0; i < 2; i++) { // a copy is newer, so it goes first
            int at = names().indexOf("shot");
            click(cardX(at) + 60, cardY(at) + 30, "right");
            clickText("Duplicate");
        }
        assertTrue(shows("Duplicated as shot copy 2"));
        assertTrue(new File(dir, "shot copy.png").isFile() && new File(dir, "shot copy 2.png").isFile());
        assertTrue(ScreenshotFiles.hasOriginal(new File(dir, "shot copy 2.png")));
        int pano = names().indexOf("pano");
        click(cardX(pano) + 60, cardY(pano) + 30, "right");
        clickText("Duplicate");
        assertTrue(Panoramas.isComplete(new File(Panoramas.directory(), "pano copy")));
    }

    /**
     * Job 15: one through its disc, then a selection with the Delete key; side files go too. With
     * no working trash, both messages say the items were deleted.
     */
    @Test
    void deleteOneAndSelection() throws Exception {
        fresh();
        File three = shot("three", 8, 1000, null);
        File two = shot("two", 8, 2000, null);
        File one = shot("one", 8, 3000, null);
        ScreenshotFiles.backupOriginal(one);
        openGallery();
        click(cardX(0) + 118, cardY(0) + 16);
        assertTrue(shows("Delete screenshot?"));
        clickText("Delete");
        assertFalse(one.exists() || ScreenshotFiles.hasOriginal(one));
        boolean trashed = shows("Moved to Trash");
        assertTrue(trashed || shows("Deleted"));
        click(cardX(0) + 60, cardY(0) + 30, "ctrl+left");
        click(cardX(1) + 60, cardY(1) + 30, "ctrl+left");
        TestGame.play("key Delete");
        assertTrue(shows("Delete 2 items?"));
        TestGame.play("key Enter", "wait 150");
        assertFalse(two.exists() || three.exists());
        assertTrue(shows(trashed ? "Moved 2 items to Trash" : "Deleted 2 items"), TestGame.look());
        assertEquals(List.of(), names());
    }

    /** Job 16: the copy disc; with no display the clipboard refuses and the gallery says so. */
    @Test
    void copyImage() throws Exception {
        fresh();
        shot("shot", 8, 1000, null);
        openGallery();
        click(cardX(0) + 78, cardY(0) + 16);
        TestGame.play("wait 500");
        assertTrue(shows(KeyboardHandler.sdlVideo ? "Copied to clipboard" : "Couldn't copy image"), TestGame.look());
    }

    /** Job 17: the card menu's upload to the custom host leaves the link, serving the file, on the clipboard. */
    @Test
    void uploadAndCopyLink() throws Exception {
        fresh();
        File shot = shot("shot", 8, 1000, null);
        HttpServer host = UploadHost.start(0, new File(dir, "../uploads"));
        try {
            SsohOneConfig.uploadService = 2;
            SsohOneConfig.customUploadUrl = "http://127.0.0.1:" + host.getAddress().getPort() + "/up";
            SsohOneConfig.customUploadResponse = "files.0.url";
            openGallery();
            click(cardX(0) + 60, cardY(0) + 30, "right");
            clickText("Upload & copy link");
            for (int i = 0; i < 100 && !TestGame.MC.keyboardHandler.lastClipboard().contains("/files/"); i++) {
                TestGame.play("wait 20");
            }
            String link = TestGame.MC.keyboardHandler.lastClipboard();
            assertTrue(shows("Link copied: " + link), TestGame.look());
            try (InputStream in = new URL(link).openStream()) {
                assertArrayEquals(Files.readAllBytes(shot.toPath()), in.readAllBytes());
            }
        } finally {
            host.stop(0);
            SsohOneConfig.uploadService = 0;
            SsohOneConfig.customUploadUrl = "";
            SsohOneConfig.customUploadResponse = "";
        }
    }

    /** Job 18: the download sheet: format, scale and the size estimate; Esc closes it. */
    @Test
    void downloadSheet() throws Exception {
        fresh();
        shot("shot", 64, 1000, null);
        openGallery();
        click(cardX(0) + 58, cardY(0) + 16);
        TestGame.play("wait 300");
        assertTrue(shows("Download") && shows("50%  ·  32×32"), TestGame.look());
        clickText("JPG");
        clickText("50%  ·  32×32");
        TestGame.play("wait 400");
        assertTrue(TestGame.MC.lastFrame.texts.stream().anyMatch(t -> t.text().startsWith("≈ ")), TestGame.look());
        assertTrue(TestGame.MC.lastFrame.texts.stream().anyMatch(t -> t.text().startsWith("Quality ")));
        if (!KeyboardHandler.sdlVideo) { // the native dialog can't open: the sheet stays usable
            clickText("Save as…");
            TestGame.play("wait 300");
            assertTrue(shows("Save as…"), TestGame.look());
        }
        clickText("PNG"); // the sheet keeps its last choices for the next one
        clickText("100%  ·  64×64");
        TestGame.play("key Esc");
        assertFalse(shows("Download"));
        assertTrue(new File(dir, "shot.png").isFile());
    }

    /** Job 19: the info panel's rows and its two copy buttons. */
    @Test
    void infoPanel() throws Exception {
        fresh();
        shot("shot", 8, 1000, Map.of("biome", "minecraft:dark_forest", "x", "1.5", "y", "64.0", "z", "-3.5",
                "yaw", "90.0", "pitch", "10.0", "facing", "West"));
        openGallery();
        click(cardX(0) + 98, cardY(0) + 16);
        TestGame.play("wait 300");
        assertTrue(shows("Dark Forest") && shows("1.5, 64.0, -3.5"), TestGame.look());
        clickText("Copy coordinates");
        assertEquals("1.5 64.0 -3.5", TestGame.MC.keyboardHandler.lastClipboard());
        clickText("Copy /tp command");
        assertEquals("/tp @s 1.5 64.0 -3.5 90.0 10.0", TestGame.MC.keyboardHandler.lastClipboard());
        assertTrue(shows("/tp command copied"));
    }

    /** Job 20: with no display the folder picker can't open; nothing moves and the next try isn't blocked. */
    @Test
    void exportAndMoveSelection() throws Exception {
        if (KeyboardHandler.sdlVideo) return; // a real dialog would wait for a person
        fresh();
        File shot = shot("shot", 8, 1000, null);
        openGallery();
        TestGame.play("key ctrl+A");
        clickText("Move");
        TestGame.play("wait 300");
        clickText("Export");
        TestGame.play("wait 300");
        assertFalse(shows("A file dialog is already open"));
        assertTrue(shot.isFile() && shows("1 item selected"));
    }

    /** Job 21: the panorama card's title disc, then the header's reset. */
    @Test
    void titlePanoramaSetAndReset() throws Exception {
        fresh();
        File pano = panorama("pano", 1000);
        openGallery();
        click(cardX(0) + 84, cardY(0) + 90);
        assertTrue(Panoramas.isActive(pano) && shows("Set as title screen panorama"));
        assertTrue(shows("Title screen"));
        click(545, 43);
        assertNull(Panoramas.active());
        assertTrue(shows("Title screen panorama reset to vanilla"));
    }

    // ── the rules they rest on ──────────────────────────────────────────────

    @Test
    void nameRulesAndFreeNames() throws Exception {
        fresh();
        File shot = shot("Shot", 8, 1000, null);
        shot("other", 8, 1000, null);
        Method validate = ScreenshotGalleryScreen.class.getDeclaredMethod("validateName", File.class, String.class, String.class);
        validate.setAccessible(true);
        ScreenshotGalleryScreen gallery = new ScreenshotGalleryScreen();
        String[][] cases = {{"", "Name can't be empty"}, {".hidden", "Name can't start with a dot"},
                {"a/b", "Can't contain \"/\""}, {"a\\b", "Can't contain \"\\\""}, {"what?", "Can't contain \"?\""},
                {"tab\there", "Can't contain control characters"},
                {"other", "Something with that name already exists"}, {"shot", null}, {"sunset 2", null}};
        for (String[] c : cases) assertEquals(c[1], validate.invoke(gallery, shot, c[0], ".png"), c[0]);

        Method free = ScreenshotGalleryScreen.class.getDeclaredMethod("freeName", File.class, String.class, String.class);
        free.setAccessible(true);
        File out = Files.createTempDirectory("exports").toFile(); // outside the watched folder
        assertEquals("Shot copy.png", ((File) free.invoke(null, out, "Shot copy", ".png")).getName());
        new File(out, "Shot copy.png").createNewFile();
        new File(out, "Shot copy 2.png").createNewFile();
        new File(out, "pano").mkdir();
        assertEquals("Shot copy 3.png", ((File) free.invoke(null, out, "Shot copy", ".png")).getName());
        assertEquals("pano 2", ((File) free.invoke(null, out, "pano", "")).getName());
    }
}
