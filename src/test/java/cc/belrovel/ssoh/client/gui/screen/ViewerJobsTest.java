/*
 * Opens the screenshot viewer from a gallery card using GalleryJobsTest's helpers, then checks
 * navigation and toolbar actions. It clicks fixed 640×360 coordinates and reads the last frame's
 * drawn texts. Each test calls fresh() first, so the library starts empty and sort and filter are
 * at their defaults, putting the newest file on card 0. One test steps through three shots by
 * keys, arrows, strip and scroll. The other checks favourite, copy, upload, download and Edit, and
 * that Esc from either editor returns to the viewer.
 */
package cc.belrovel.ssoh.client.gui.screen;

import static cc.belrovel.ssoh.client.gui.screen.GalleryJobsTest.cardX;
import static cc.belrovel.ssoh.client.gui.screen.GalleryJobsTest.cardY;
import static cc.belrovel.ssoh.client.gui.screen.GalleryJobsTest.click;
import static cc.belrovel.ssoh.client.gui.screen.GalleryJobsTest.clickText;
import static cc.belrovel.ssoh.client.gui.screen.GalleryJobsTest.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.belrovel.ssoh.TestGame;
import cc.belrovel.ssoh.client.capture.Favorites;

import java.io.File;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;

/**
 * Job 23, the viewer opened from a gallery card. At 640×360 its toolbar's buttons are centred at
 * y 23: favourite 489, copy 511, upload 533, download 555, Edit 598; the arrows at 24,180 and
 * 616,180; the strip's 60×32 thumbnails (66 apart, centred) at y 312.
 */
class ViewerJobsTest {
    /**
     * Compares exact classes, so a subclass of the viewer would fail the check.
     */
    private static void openViewer(int card) {
        GalleryJobsTest.openGallery();
        click(cardX(card) + 20, cardY(card) + 95); // the name row, clear of the discs
        assertEquals(ScreenshotViewerScreen.class, screen());
    }

    /**
     * Dereferences the open screen without a null check, so call it only while a screen is
     * expected.
     */
    private static Class<? extends Screen> screen() {
        return TestGame.MC.gui.screen().getClass();
    }

    /** "2 / 3 · date · size" in the title bar starts with the position. */
    private static boolean at(int position) {
        // The total is fixed at 3, so this only works for the three-shot library; the trailing
        // space keeps "1 / 3" from matching a longer count.
        return TestGame.MC.lastFrame.texts.stream().anyMatch(t -> t.text().startsWith(position + " / 3 "));
    }

    @Test
    void previousNextAndStrip() throws Exception {
        GalleryJobsTest.fresh();
        // Ages of 1000, 2000 and 3000 seconds put "a" first, then "b", then "c", so card 1 is "b"
        // at position 2.
        GalleryJobsTest.shot("c", 8, 1000, null);
        GalleryJobsTest.shot("b", 8, 2000, null);
        GalleryJobsTest.shot("a", 8, 3000, null);
        openViewer(1);
        assertTrue(at(2) && shows("b"), TestGame.look());
        TestGame.play("key Right", "key Right");
        // The first Right reaches position 3 and the second leaves it there.
        assertTrue(at(3) && shows("c"), "the last one doesn't wrap round");
        click(24, 180);
        assertTrue(at(2));
        TestGame.play("key Left");
        assertTrue(at(1) && shows("a"));
        // Three 60 px thumbnails 66 apart span 3×66−6 = 192 px, so the strip starts at (640−192)/2
        // = 224; the third thumbnail's centre is 224+132+30 = 386.
        int stripX = (640 - (3 * 66 - 6)) / 2;
        click(stripX + 2 * 66 + 30, 328);
        assertTrue(at(3));
        // One scroll step over the image moves back one position, from 3 to 2.
        TestGame.play("scroll 300 150 1");
        assertTrue(at(2));
        click(616, 180);
        assertTrue(at(3));
        TestGame.play("key Esc");
        assertEquals(ScreenshotGalleryScreen.class, screen());
    }

    @Test
    void editDownloadUploadCopyFavourite() throws Exception {
        GalleryJobsTest.fresh();
        // The panorama is older than the shot, so the shot is card 0 and Right from it reaches the
        // panorama.
        GalleryJobsTest.panorama("pano", 1000);
        File shot = GalleryJobsTest.shot("shot", 8, 2000, null);
        openViewer(0);

        TestGame.play("key F");
        assertTrue(Favorites.isFavorite(shot) && shows("Added to favourites"));
        // Button 489 toggles the same star as F, so it removes the favourite just added.
        click(489, 23);
        assertFalse(Favorites.isFavorite(shot));

        TestGame.play("key ctrl+C", "wait 500");
        assertTrue(shows(KeyboardHandler.sdlVideo ? "Copied to clipboard" : "Couldn't copy image"), TestGame.look());
        TestGame.play("key U", "wait 300");
        // With upload settings at their defaults, U reports that Imgur needs a Client ID.
        assertTrue(shows("Imgur isn't set up: add a Client ID in OneConfig"), TestGame.look());

        click(555, 23);
        TestGame.play("wait 300");
        // An 8×8 shot at 100% shows its full size in the sheet.
        assertTrue(shows("Download") && shows("100%  ·  8×8"), TestGame.look());
        TestGame.play("key Esc");
        assertEquals(ScreenshotViewerScreen.class, screen());
        assertFalse(shows("Download"));

        clickText("Edit");
        assertEquals(ScreenshotEditorScreen.class, screen());
        TestGame.play("key Esc", "wait 150");
        assertEquals(ScreenshotViewerScreen.class, screen());
        // On the panorama, Enter opens the panorama editor rather than the image editor.
        TestGame.play("key Right", "key Enter");
        assertEquals(PanoramaEditorScreen.class, screen());
        TestGame.play("key Esc", "wait 150");
        assertEquals(ScreenshotViewerScreen.class, screen());
    }
}
