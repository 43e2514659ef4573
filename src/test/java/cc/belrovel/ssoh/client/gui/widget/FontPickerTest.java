/*
 * Drives a FontPicker the way a screen would: each frame renders it into a fresh 640×360
 * GuiGraphicsExtractor, and the test finds controls by the text they drew, then types or clicks at
 * those positions. Choices come back through one callback and closing through another, so the
 * picks list and the closed counter record what each input did.
 */
package cc.belrovel.ssoh.client.gui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cc.belrovel.ssoh.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FontPickerTest {
    @Test
    void searchPickBoldAndEscape(@TempDir Path gameDir) throws InterruptedException {
        Minecraft mc = TestGame.MC;
        List<FontPicker.Choice> picks = new ArrayList<>();
        AtomicInteger closed = new AtomicInteger();
        FontPicker picker = new FontPicker(mc.font, "Serif", false, picks::add, closed::incrementAndGet);

        // The installed families are read in the background; wait for the list.
        GuiGraphicsExtractor g = frame(picker);
        // Polls for up to 15 seconds, redrawing every 20 ms, because the placeholder text only
        // goes away on a frame drawn after the background read has finished.
        for (long end = System.currentTimeMillis() + 15_000; find(g, "Loading fonts…") != null; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "font families never loaded");
            g = frame(picker);
        }

        // "Monospaced" is one of Java's logical families, so it is always in the list.
        for (char c : "mono".toCharArray()) picker.charTyped(new CharacterEvent(c, 0));
        g = frame(picker);
        assertTrue(find(g, "Monospaced") != null);
        assertTrue(find(g, "Poppins") == null && find(g, "Serif") == null, "the list didn't narrow");

        GuiGraphicsExtractor.DrawnText bold = find(g, "Bold");
        // The offset of 2 and 3 pixels lands inside the drawn label rather than on its top-left
        // corner.
        picker.mouseClicked(bold.x() + 2, bold.y() + 3);
        // Toggling bold reports at once with the current family, Serif, and bold set to true.
        assertEquals(List.of(new FontPicker.Choice("Serif", true)), picks);
        assertEquals(0, closed.get(), "the bold toggle closed the picker");

        g = frame(picker);
        GuiGraphicsExtractor.DrawnText row = find(g, "Monospaced");
        picker.mouseClicked(row.x() + 2, row.y() + 3);
        // Picking a row keeps bold from the earlier toggle and closes the picker, so the counter
        // goes from 0 to 1.
        assertEquals(new FontPicker.Choice("Monospaced", true), picks.get(1));
        assertEquals(1, closed.get());

        FontPicker other = new FontPicker(mc.font, null, false, picks::add, closed::incrementAndGet);
        frame(other);
        // This picker starts with no family; the key press must close it without reporting a
        // choice, which leaves picks at its two earlier entries.
        other.keyPressed(new KeyEvent(41, 0, 0));
        assertEquals(2, closed.get());
        assertFalse(picks.size() > 2, "Escape picked a font");
    }

    /**
     * Renders one frame with the mouse at 0,0 and returns the recorded draw calls.
     */
    private static GuiGraphicsExtractor frame(FontPicker picker) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        picker.render(g, 0, 0);
        return g;
    }

    /**
     * Gives the first drawn text equal to the string, or null when none matches.
     */
    private static GuiGraphicsExtractor.DrawnText find(GuiGraphicsExtractor g, String text) {
        return g.texts.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
    }
}
