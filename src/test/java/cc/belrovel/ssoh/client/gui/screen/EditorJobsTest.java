package cc.belrovel.ssoh.client.gui.screen;

import static cc.belrovel.ssoh.client.gui.screen.GalleryJobsTest.shows;
import static cc.belrovel.ssoh.client.gui.screen.GalleryJobsTest.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import cc.belrovel.ssoh.TestGame;
import cc.belrovel.ssoh.client.capture.ScreenshotFiles;
import cc.belrovel.ssoh.client.capture.ScreenshotWatcher;
import cc.belrovel.ssoh.client.edit.EditState;
import cc.belrovel.ssoh.client.edit.StickerLibrary;
import cc.belrovel.ssoh.client.edit.TextAnnotation;
import cc.belrovel.ssoh.client.edit.TextAnnotation.Style;
import cc.belrovel.ssoh.client.settings.SsohOneConfig;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.Test;

import stubhost.UploadHost;

/**
 * The editor's jobs played as a user plays them. At GUI 640×360 a 1280×720 image is shown at 43/120
 * scale from 90,48; top bar (y 23): undo 316, redo 338, revert 360, copy 408, save as copy 451,
 * upload 473, download 495, save 596; the dock's filters button is at 577,334; the inspector's
 * fields start at x 470.
 */
class EditorJobsTest {
    private static File file;

    /** A copy of the game's frame as a screenshot, open in the editor, with no capture toast over it. */
    private static void open(String name) throws Exception {
        file = new File(TestGame.emptyScreenshots(), name + ".png");
        ScreenshotWatcher.ignore(file);
        ImageIO.write(TestGame.MC.frame, "png", file);
        TestGame.play("title", "world");
        reopen();
        for (int i = 0; i < 80 && shows("Click to edit"); i++) TestGame.play("wait 100");
    }

    private static void reopen() {
        TestGame.MC.gui.setScreen(new ScreenshotEditorScreen(file, null));
        TestGame.play("wait 300");
    }

    /** Plays the lines, pausing after each press as a person does, so no two make a double click. */
    private static void play(String... lines) {
        for (String line : lines) {
            TestGame.play(line);
            if (line.startsWith("click") || line.startsWith("drag")) TestGame.play("wait 260");
        }
    }

    private static void rect(int x1, int y1, int x2, int y2) {
        play("key R", "key Esc", "drag " + x1 + " " + y1 + " " + x2 + " " + y2);
    }

    private static void clickAt(String label, int dx, int dy) {
        DrawnText t = text(label);
        assertNotNull(t, label + " isn't on screen:\n" + TestGame.look());
        play("click " + (t.x() + dx) + " " + (t.y() + dy));
    }

    /** The value the inspector shows beside a label. */
    private static String after(String label) {
        List<DrawnText> texts = TestGame.MC.lastFrame.texts;
        for (int i = 0; i + 1 < texts.size(); i++) if (texts.get(i).text().equals(label)) return texts.get(i + 1).text();
        return null;
    }

    private static int screen(double imageCoordinate, int origin) {
        return (int) Math.round(origin + imageCoordinate * 43 / 120);
    }

    /** Ctrl+S, then the objects as the next visit will find them. */
    private static List<TextAnnotation> saved() {
        play("key ctrl+S");
        EditState.Loaded state = EditState.load(file);
        return state == null ? List.of() : state.annotations();
    }

    /** Job 24: F2, then the gallery's Edit pill; saved objects come back as objects on the next visit. */
    @Test
    void reopensSavedObjectsFromTheGallery() throws Exception {
        GalleryJobsTest.fresh();
        TestGame.play("key F2", "wait 1500", "key G");
        for (int visit = 0; visit < 2; visit++) { // Save returns to the gallery
            TestGame.play("wait 300", "move 90 110", "wait 300");
            clickAt("Edit", 2, 3);
            assertInstanceOf(ScreenshotEditorScreen.class, TestGame.MC.gui.screen());
            if (visit == 1) break;
            rect(150, 150, 200, 200);
            play("key ctrl+S");
        }
        play("key V", "click 175 175");
        assertTrue(shows("Rectangle") && shows("1 of 1"), TestGame.look());
    }

    /** Job 25: pen, line, arrow with an open head, a filled ellipse and a highlight that dims the rest. */
    @Test
    void drawsPenLineArrowShapeAndHighlight() throws Exception {
        open("draw");
        play("key P", "drag 110 250 190 280", "key L", "drag 110 220 240 220", "key A", "drag 300 250 400 200");
        clickAt("Solid", 527 - text("Solid").x(), 27); // the head row's second button
        play("key Esc", "key R");
        clickAt("Shape", 72, 25); // the grid's third cell
        clickAt("Filled", 2, 3);
        play("key Esc", "drag 260 100 330 150", "key H", "drag 100 60 240 110");
        List<TextAnnotation> objects = saved();
        assertEquals(List.of(Style.PEN, Style.LINE, Style.ARROW, Style.ELLIPSE, Style.HIGHLIGHT),
                objects.stream().map(a -> a.style).toList());
        assertEquals(TextAnnotation.ArrowHead.OPEN, objects.get(2).arrowHead);
        TextAnnotation ellipse = objects.get(3);
        assertTrue(ellipse.fill);
        BufferedImage png = ImageIO.read(file);
        assertEquals(ellipse.color, png.getRGB(ellipse.x + ellipse.shapeW / 2, ellipse.y + ellipse.shapeH / 2));
        assertEquals(TestGame.MC.frame.getRGB(60, 50), png.getRGB(60, 50)); // inside the highlight
        assertTrue((png.getRGB(1200, 650) & 0xFF00) < (TestGame.MC.frame.getRGB(1200, 650) & 0xFF00));
    }

    /** Job 26: a boxed text typed, recoloured, resized and given a font; a bubble with its tail pulled. */
    @Test
    void textObjects() throws Exception {
        open("text");
        play("key T");
        clickAt("Box", 2, 3);
        play("key Esc", "click 300 280", "type Hello", "key Enter");
        clickAt("Colour", 2, 3);
        clickAt("#", 20, 3);
        play("key ctrl+A", "type 2060FF", "key Enter", "key Esc");
        clickAt("Size", 2, 3);
        play("type 40", "key Enter", "click 540 " + (text("Plain").y() - 20));
        for (int i = 0; i < 300 && shows("Loading fonts…"); i++) TestGame.play("wait 50");
        clickAt("Bold", 2, 3); // a new text starts bold
        play("type mono");
        clickAt("Monospaced", 2, 3);
        play("click 150 150", "type Hi", "key Enter");
        clickAt("Hi", 594 - text("Hi").x(), 26); // the style row's bubble
        TextAnnotation tail = new TextAnnotation(Integer.parseInt(after("X")), Integer.parseInt(after("Y")), -1, 40, Style.PLAIN);
        tail.text = "Hi";
        tail.fontFamily = "Monospaced";
        tail.bold = false;
        tail.setStyle(Style.BUBBLE);
        play("drag " + screen(tail.tailX(), 90) + " " + screen(tail.tailY(), 48) + " 200 200");

        List<TextAnnotation> objects = saved();
        TextAnnotation hello = objects.get(0);
        assertEquals(List.of(Style.BOX, "Hello", 0xFF2060FF, 40, "Monospaced", false),
                List.of(hello.style, hello.text, hello.color, hello.size, hello.fontFamily, hello.bold));
        TextAnnotation hi = objects.get(1);
        assertEquals(List.of(Style.BUBBLE, 307, 424), List.of(hi.style, hi.tailX(), hi.tailY()));
    }

    /** Job 27: three steps; deleting the middle one renumbers the last. */
    @Test
    void numberedSteps() throws Exception {
        open("steps");
        play("key N", "click 150 200", "click 200 200", "click 250 200", "key V", "click 200 200", "key Delete");
        assertEquals(List.of("1", "2"), saved().stream().sorted(Comparator.comparingInt(a -> a.x)).map(a -> a.text).toList());
    }

    /**
     * Job 28: blur and pixelate change only their areas; hide text leaves no words for OCR to read,
     * and nothing past its area's edge, which cuts through the last letter, changes.
     */
    @Test
    void blurPixelateAndHideText() throws Exception {
        open("blur");
        String[] modes = {"Blur", "Mosaic", "Text"};
        int[][] areas = {{60, 100, 140, 170}, {580, 100, 660, 170}, {110, 85, 490, 185}};
        for (int i = 0; i < 3; i++) {
            play("wait 300", "key B"); // apart, so no click reads as a double-click
            clickAt("Mosaic", (i - 1) * 50 + 2, 3);
            int[] a = areas[i];
            play("key Esc", "drag " + screen(a[0], 90) + " " + screen(a[1], 48) + " " + screen(a[2], 90) + " " + screen(a[3], 48), "wait 300");
        }
        for (int i = 0; i < 400 && TestGame.MC.lastFrame.texts.stream().noneMatch(t -> t.text().startsWith("Hid ")
                || t.text().startsWith("No text")); i++) TestGame.play("wait 50");
        assumeFalse(TestGame.look().contains("not installed"), "tesseract is not installed");
        assertTrue(TestGame.look().contains("Hid "), TestGame.look());
        play("wait 300", "key ctrl+S");
        BufferedImage png = ImageIO.read(file);
        BufferedImage frame = TestGame.MC.frame;
        assertTrue(png.getRGB(100, 120) != frame.getRGB(100, 120)); // blur; pixelate shuffles its blocks along the row
        assertTrue(IntStream.range(582, 658).anyMatch(x -> png.getRGB(x, 120) != frame.getRGB(x, 120)));
        assertEquals(frame.getRGB(1000, 600), png.getRGB(1000, 600));
        for (int y = 80; y < 190; y++) for (int x = 494; x < 575; x++) assertEquals(frame.getRGB(x, y), png.getRGB(x, y), x + "," + y);
        File sign = File.createTempFile("sign", ".png");
        ImageIO.write(png.getSubimage(100, 80, 520, 110), "png", sign);
        Process ocr = new ProcessBuilder("tesseract", sign.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String read = new String(ocr.getInputStream().readAllBytes());
        assertFalse(read.contains("Secret") || read.contains("base"), read);
    }

    /** Job 29: a crop drag leaves that area, in the title and in the saved file. */
    @Test
    void crop() throws Exception {
        open("crop");
        play("key C", "drag 100 60 470 300");
        assertTrue(shows("1033 × 670  ·  "), TestGame.look());
        play("key ctrl+S");
        BufferedImage png = ImageIO.read(file);
        assertEquals(List.of(1033, 670), List.of(png.getWidth(), png.getHeight()));
    }

    /** Job 30: an emoji, then a Minecraft texture found by name. */
    @Test
    void stickers() throws Exception {
        open("stickers");
        play("key S");
        clickAt("Emoji", 2, 3);
        clickAt("Smileys", 10, 25);
        clickAt("Minecraft", 2, 3);
        play("type diamond");
        clickAt("diamond", -8, 33);
        play("key Esc");
        List<TextAnnotation> objects = saved();
        assertEquals(List.of("emoji:0", "mc:2"), objects.stream().map(a -> a.sticker).toList());
        TextAnnotation diamond = objects.get(1);
        assertEquals(StickerLibrary.image("mc:2").getRGB(8, 8),
                ImageIO.read(file).getRGB(diamond.x + diamond.size / 2, diamond.y + diamond.size / 2));
    }

    /** Job 31: black & white and brightness, previewed, then kept by Ctrl+S from the open popover. */
    @Test
    void filtersPreviewThenApplied() throws Exception {
        open("filters");
        play("click 577 334");
        clickAt("B&W", 2, 3);
        clickAt("Brightness", 109, 16);
        play("wait 300");
        assertTrue(shows("+49"), TestGame.look());
        play("key ctrl+S");
        int rgb = ImageIO.read(file).getRGB(1000, 600);
        assertTrue((rgb >> 16 & 0xFF) == (rgb & 0xFF) && (rgb & 0xFF) > (TestGame.MC.frame.getRGB(1000, 600) & 0xFF), Integer.toHexString(rgb));
    }

    /** Job 32: move (Alt: unsnapped), resize by a corner, rotate by the knob (Shift: 15° steps), drag a line's end. */
    @Test
    void moveResizeRotateAndEndpoint() throws Exception {
        open("transform");
        rect(200, 150, 260, 200);
        play("key V", "drag 230 175 330 175 alt+left", "drag 363 203 383 223", "drag 341 129 400 186 shift+left");
        play("key L", "drag 120 280 200 280", "drag 200 279 220 260");
        List<TextAnnotation> objects = saved();
        TextAnnotation box = objects.get(0);
        assertEquals(List.of(585, 284, 90.0F), List.of(box.x, box.y, box.rotation));
        assertEquals(233, box.shapeW, 1);
        assertEquals(204, box.shapeH, 1);
        float[] line = objects.get(1).absolutePoints();
        assertEquals(362.8, line[2], 0.5);
        assertEquals(591.6, line[3], 0.5);
    }

    /** Job 33: inspector fields, layer order, copy/paste/duplicate/cut, delete and nudge. */
    @Test
    void inspectorLayersClipboardAndNudge() throws Exception {
        open("inspector");
        rect(150, 150, 200, 200);
        play("key Esc");
        rect(250, 150, 300, 200);
        play("key V");
        clickAt("X", 24, 4);
        play("type 100", "key Enter");
        DrawnText w = text("W");
        play("drag " + (w.x() + 24) + " " + (w.y() + 4) + " " + (w.x() + 34) + " " + (w.y() + 4));
        clickAt("Layer", 85, 4);
        assertEquals(List.of("100", "150", "1 of 2"), List.of(after("X"), after("W"), after("Layer")));
        play("key ctrl+C", "key ctrl+V");
        assertEquals(List.of("116", "3 of 3"), List.of(after("X"), after("Layer")));
        play("key ctrl+D");
        assertEquals(List.of("132", "4 of 4"), List.of(after("X"), after("Layer")));
        play("key ctrl+X", "key ctrl+V");
        assertEquals(List.of("148", "4 of 4"), List.of(after("X"), after("Layer")));
        play("key Delete", "click 194 152", "key Right", "key Right", "key Right", "key shift+Down");
        assertEquals(List.of("170", "294", "2 of 3"), List.of(after("X"), after("Y"), after("Layer")));
    }

    /** Job 34: wheel and Ctrl+= zoom, right-drag pan (a stroke then lands under the cursor), Ctrl+0 and Ctrl+1. */
    @Test
    void zoomAndPan() throws Exception {
        open("zoom");
        play("scroll 300 170 2");
        assertTrue(shows("103%"), TestGame.look());
        play("key ctrl+equals");
        assertTrue(shows("155%"));
        play("key ctrl+0", "drag 300 170 250 150 right");
        assertTrue(shows("72%") && !shows("Fit · 72%"), TestGame.look());
        rect(150, 150, 200, 200);
        assertEquals(List.of("306", "340"), List.of(after("X"), after("Y")));
        play("key ctrl+1");
        assertTrue(shows("100%"));
    }

    /** Job 35: undo and redo a move; a new change empties the redo stack. */
    @Test
    void undoRedo() throws Exception {
        open("undo");
        rect(150, 150, 200, 200);
        play("key V", "drag 175 175 275 175 alt+left", "key ctrl+Z", "click 175 175");
        assertEquals("167", after("X"));
        play("key ctrl+Y", "click 275 175");
        assertEquals("446", after("X"));
        play("key Right", "key ctrl+Y");
        assertEquals("447", after("X"));
    }

    /** Job 36: Revert puts the captured file back and forgets saved objects. */
    @Test
    void revertToOriginal() throws Exception {
        open("revert");
        byte[] captured = Files.readAllBytes(file.toPath());
        rect(150, 150, 200, 200);
        play("key ctrl+S");
        reopen();
        play("click 360 23");
        clickAt("Revert", 2, 3);
        assertTrue(shows("Reverted to original"), TestGame.look());
        assertArrayEquals(captured, Files.readAllBytes(file.toPath()));
        assertFalse(ScreenshotFiles.originalOf(file).exists() || ScreenshotFiles.editStateOf(file).exists());
        play("key V", "click 175 175");
        assertFalse(shows("Rectangle"));
    }

    /** Job 37: Save as copy, by button and by Ctrl+Shift+S, leaves the original alone. */
    @Test
    void saveAsCopy() throws Exception {
        open("copy me");
        byte[] before = Files.readAllBytes(file.toPath());
        rect(150, 150, 200, 200);
        play("click 451 23");
        assertTrue(shows("Saved copy as copy me edit.png"), TestGame.look());
        play("key ctrl+shift+S");
        assertTrue(shows("Saved copy as copy me edit 2.png"), TestGame.look());
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        File copy = new File(file.getParentFile(), "copy me edit.png");
        TextAnnotation box = EditState.load(copy).annotations().get(0);
        assertEquals(box.color, ImageIO.read(copy).getRGB(box.x + box.thickness / 2, box.y + box.shapeH / 2));
    }

    /** Job 38: copy (refused without a display), upload to the custom host, the download sheet. */
    @Test
    void copyUploadAndDownload() throws Exception {
        open("share");
        rect(150, 150, 200, 200);
        play("key Esc", "click 408 23", "wait 500");
        assertTrue(shows(KeyboardHandler.sdlVideo ? "Copied to clipboard" : "Couldn't copy image"), TestGame.look());
        HttpServer host = UploadHost.start(0, new File(file.getParentFile(), "../uploads"));
        try {
            SsohOneConfig.uploadService = 2;
            SsohOneConfig.customUploadUrl = "http://127.0.0.1:" + host.getAddress().getPort() + "/up";
            SsohOneConfig.customUploadResponse = "files.0.url";
            play("click 473 23");
            for (int i = 0; i < 200 && !TestGame.MC.keyboardHandler.lastClipboard().endsWith("-share.png"); i++) {
                TestGame.play("wait 20");
            }
            String link = TestGame.MC.keyboardHandler.lastClipboard();
            assertTrue(shows("Link copied: " + link), TestGame.look());
            BufferedImage up = ImageIO.read(new URL(link)); // with the rectangle's left side at x 167
            assertTrue(IntStream.range(165, 172).anyMatch(x -> up.getRGB(x, 354) != TestGame.MC.frame.getRGB(x, 354)));
        } finally {
            host.stop(0);
            SsohOneConfig.uploadService = 0;
            SsohOneConfig.customUploadUrl = "";
            SsohOneConfig.customUploadResponse = "";
        }
        play("click 495 23", "wait 300");
        assertTrue(shows("Download") && shows("100%  ·  1280×720"), TestGame.look());
        play("key Esc");
        assertFalse(shows("Download"));
    }

    /** Issue 8 and duplicates: steps keep their numbers through a layer move, save, reopen and undo. */
    @Test
    void stepNumbersFollowDropOrder() throws Exception {
        open("step order");
        play("key N", "click 150 200", "click 200 200", "click 250 200", "key V", "click 150 200",
                "key ctrl+shift+rightbracket", "key ctrl+S");
        reopen();
        play("key V", "click 150 200", "key Right", "key ctrl+Z", "click 150 200");
        assertTrue(shows("Step 1") && shows("3 of 3"), TestGame.look());
        play("key ctrl+D");
        assertTrue(shows("Step 4"), TestGame.look());
        play("click 200 200");
        assertTrue(shows("Step 2"), TestGame.look());
    }

    /** A move snaps an edge or centre within 6 screen px (16.7 image px here); M turns it off, Alt bypasses it. */
    @Test
    void snapping() throws Exception {
        open("snap");
        rect(200, 150, 260, 200); // x 306, 168 wide: its centre lands 12 px from the canvas centre
        play("key V", "drag 230 175 324 175");
        assertEquals("556", after("X"));
        play("drag 319 177 328 177"); // 25 px off: stays
        assertEquals("581", after("X"));
        play("key M", "drag 328 177 322 177"); // 8 px off, snapping off
        assertEquals("564", after("X"));
        play("key M", "drag 322 177 321 177 alt+left");
        assertEquals("561", after("X"));
    }

    /** A crop moves every object by the crop's origin; undo brings back the size and the places. */
    @Test
    void cropShiftsObjectsAndUndoRestores() throws Exception {
        open("crop offsets");
        rect(300, 150, 360, 200); // at 586,284
        play("key C", "drag 100 60 470 300", "key V", "click 360 175"); // origin 27,33
        assertEquals(List.of("559", "251"), List.of(after("X"), after("Y")));
        play("key ctrl+Z", "click 330 175");
        assertTrue(shows("1280 × 720  ·  "));
        assertEquals(List.of("586", "284"), List.of(after("X"), after("Y")));
    }

    /** Undo keeps the last 20 steps: after 25 nudges, 25 undos leave the first 5. */
    @Test
    void undoKeepsTwentySteps() throws Exception {
        open("depth");
        rect(150, 150, 200, 200);
        play("key V");
        for (int i = 0; i < 25; i++) play("key Right");
        for (int i = 0; i < 25; i++) play("key ctrl+Z");
        play("click 180 175");
        assertEquals("172", after("X"));
    }
}
