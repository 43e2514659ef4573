/*
 * Draws three 48-point words on a white 600×200 image and records each word's box from the font
 * metrics. It then checks that every drawn box meets a detected box and every detected box meets a
 * drawn one, and that a blank image gives no boxes.
 */
package cc.belrovel.ssoh.client.util;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class TextDetectorTest {

    @Test
    void findsDrawnWordsAndNothingOnBlank() throws Exception {
        BufferedImage image = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 200);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        FontMetrics metrics = g.getFontMetrics();
        List<Rectangle> drawn = new ArrayList<>();
        int x = 40;
        for (String word : new String[] {"Hello", "secret", "world"}) {
            g.drawString(word, x, 120);
            // The box top is the baseline at 120 minus the ascent, and its height is the full line
            // height, so descenders fall inside.
            drawn.add(new Rectangle(x, 120 - metrics.getAscent(), metrics.stringWidth(word), metrics.getHeight()));
            // Each word starts after the previous word's width plus a 30-pixel gap.
            x += metrics.stringWidth(word) + 30;
        }
        g.dispose();

        TextDetector.Result result = TextDetector.detect(image).get(60, TimeUnit.SECONDS);
        // Skipped rather than failed when the engine name reports that tesseract is missing.
        assumeFalse(result.engine().contains("not installed"), "tesseract is not installed");
        assertEquals("tesseract", result.engine());
        for (Rectangle word : drawn) {
            assertTrue(result.boxes().stream().anyMatch(word::intersects), word + " not in " + result.boxes());
        }
        for (Rectangle box : result.boxes()) {
            assertTrue(drawn.stream().anyMatch(box::intersects), box + " is not on a drawn word");
        }

        BufferedImage blank = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
        // A new BufferedImage is all black, and it must give an empty list.
        assertEquals(List.of(), TextDetector.detect(blank).get(60, TimeUnit.SECONDS).boxes());
    }
}
