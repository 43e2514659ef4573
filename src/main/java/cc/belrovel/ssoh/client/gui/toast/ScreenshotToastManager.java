/*
 * Keeps a newest-first queue of recently saved screenshots and panorama renders, capped at three,
 * and draws them as cards stacked upward from the bottom-right corner of the HUD. Each add pushes
 * a card to the front and drops the oldest beyond the cap. Each render pass first removes cards
 * older than the configured lifetime, then lays out the rest with slide-in, fade-out and eased
 * vertical motion. The render pass stores each card's screen rectangle, and mouseClicked hit-tests
 * against those stored rectangles, so clicks match where cards were last drawn.
 */
package cc.belrovel.ssoh.client.gui.toast;

import cc.belrovel.ssoh.client.capture.Panoramas;
import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;
import cc.belrovel.ssoh.client.gui.screen.ScreenshotEditorScreen;
import cc.belrovel.ssoh.client.gui.screen.ScreenshotGalleryScreen;
import cc.belrovel.ssoh.client.settings.Settings;
import cc.belrovel.ssoh.client.util.TextureCache;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/** Bottom-right stack of newly captured screenshots / renders, drawn via a HUD layer. */
public final class ScreenshotToastManager implements HudElement {

    public static final ScreenshotToastManager INSTANCE = new ScreenshotToastManager();

    /** Visible lifetime — popups are configurable. */
    private static long lifetimeMs() {
        // Converts the configured seconds to milliseconds, so a setting of 4.5 gives 4500.
        return Math.round(Settings.popupSeconds() * 1000.0F);
    }
    private static final long ENTER_MS = 350;
    private static final long FADE_MS = 400;
    /**
     * Hard cap on queued cards, enforced on every add by trimming from the back.
     */
    private static final int MAX_VISIBLE = 3;

    private static final int CARD_WIDTH = 164;
    private static final int CARD_HEIGHT = 118;
    private static final int PAD = 6;
    private static final int GAP = 8;
    private static final int MARGIN = 12;

    /**
     * The front holds the newest card, which is laid out first and therefore sits lowest on
     * screen.
     */
    private final Deque<Toast> toasts = new ArrayDeque<>();

    private ScreenshotToastManager() {
    }

    /** Register a newly saved screenshot to toast (no label). */
    public void addScreenshot(File file) {
        addScreenshot(file, null);
    }

    /** Register a newly saved screenshot to toast, optionally carrying a label to show. */
    public void addScreenshot(File file, @Nullable String note) {
        // The new card goes to the front, so trimming from the back discards the oldest cards
        // first.
        toasts.addFirst(new Toast(file, false, note, System.currentTimeMillis()));
        while (toasts.size() > MAX_VISIBLE) {
            toasts.removeLast();
        }
    }

    /** Register a finished 360° panorama render. */
    public void addPanorama(File panorama) {
        // The card holds the preview image file rather than the panorama itself, and the panorama
        // flag makes a click open the gallery instead of the editor.
        toasts.addFirst(new Toast(Panoramas.preview(panorama), true, null, System.currentTimeMillis()));
        while (toasts.size() > MAX_VISIBLE) {
            toasts.removeLast();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker tracker) {
        if (toasts.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long lifetime = lifetimeMs();
        // Expiry is applied before layout, and the lifetime is reread every frame, so a changed
        // setting also affects cards already showing.
        toasts.removeIf(t -> now - t.spawnedAt > lifetime);
        if (toasts.isEmpty()) {
            return;
        }
        Theme.sync();

        Font font = Minecraft.getInstance().font;
        int screenWidth = g.guiWidth();
        int screenHeight = g.guiHeight();
        // Running baseline for the next card; it starts 12 px above the screen bottom and moves up
        // after each card.
        float bottom = screenHeight - MARGIN;

        List<Toast> ordered = new ArrayList<>(toasts);
        for (Toast toast : ordered) {
            long age = now - toast.spawnedAt;
            float enter = Anim.easeOut(age / (float) ENTER_MS);
            // The card fades over the last 400 ms; with a 5000 ms lifetime and an age of 4800,
            // this gives (5000-4800)/400 = 0.5.
            float exit = age > lifetime - FADE_MS ? Mth.clamp((lifetime - age) / (float) FADE_MS, 0.0F, 1.0F) : 1.0F;
            float alpha = Math.min(enter, exit);
            // At enter 0 the card is pushed right by 176 px (card width plus 12), which slides it
            // in from off-screen; at enter 1 the offset is 0.
            int slide = Math.round((1.0F - enter) * (CARD_WIDTH + 12));

            float targetY = bottom - CARD_HEIGHT;
            // A negative smoothY marks a card that has not been placed yet, so it snaps to its
            // target. After that it closes 25% of the remaining gap each frame: at 100 with a
            // target of 60, it moves to 90. Older cards therefore glide upward when a new card
            // pushes them.
            toast.smoothY = toast.smoothY < 0 ? targetY : toast.smoothY + (targetY - toast.smoothY) * 0.25F;

            int x = screenWidth - MARGIN - CARD_WIDTH + slide;
            int y = Math.round(toast.smoothY);
            // Saved for mouseClicked; x includes the slide offset, so the hit area follows the
            // entering animation.
            toast.x = x;
            toast.y = y;
            toast.width = CARD_WIDTH;
            toast.height = CARD_HEIGHT;

            // soft shadow + glass card
            Ui.shadow(g, x, y + 3, CARD_WIDTH, CARD_HEIGHT, 10, 14, Theme.fade(0x90000000, alpha));
            Ui.rect(g, x, y, CARD_WIDTH, CARD_HEIGHT, 10, Theme.fade(Theme.GLASS, alpha));
            Ui.border(g, x, y, CARD_WIDTH, CARD_HEIGHT, 10, Theme.fade(Theme.BORDER, alpha));

            // image area
            int thumbX = x + PAD;
            int thumbY = y + PAD;
            int thumbW = CARD_WIDTH - PAD * 2;
            int thumbH = 80;
            // The thumbnail may not be loaded yet, so a null result draws a plain chip-coloured
            // placeholder instead.
            TextureCache.Loaded loaded = TextureCache.load(toast.file);
            if (loaded != null) {
                Ui.imageCover(g, loaded.id(), loaded.width(), loaded.height(), thumbX, thumbY, thumbW, thumbH, 5, Theme.fade(0xFFFFFFFF, alpha));
            } else {
                Ui.rect(g, thumbX, thumbY, thumbW, thumbH, 5, Theme.fade(Theme.CHIP, alpha));
            }
            Ui.border(g, thumbX, thumbY, thumbW, thumbH, 5, Theme.fade(Theme.BORDER, alpha));

            // labels
            int textY = thumbY + thumbH + 7;
            Ui.circle(g, thumbX + 5, textY + 4, 5, Theme.fade(Theme.withAlpha(0x46A758, 0x40), alpha));
            Ui.icon(g, Icon.CHECK, thumbX + 1, textY, 8, Theme.fade(0xFF46A758, alpha));
            Ui.text(g, font, Theme.bold(toast.panorama ? "Panorama saved" : "Screenshot saved"), thumbX + 15, textY, Theme.fade(Theme.TEXT, alpha));
            // Panoramas always show the gallery hint; screenshots show their note when one is
            // given, otherwise the edit hint. A note is also drawn in the accent colour.
            String sub = toast.panorama ? "Click to open gallery" : (toast.note != null ? toast.note : "Click to edit");
            // Available width is 164 - 12 - 30 = 122 px, which leaves room for the check icon and
            // the pencil hint.
            sub = Ui.ellipsize(font, sub, CARD_WIDTH - PAD * 2 - 30, Theme::text);
            Ui.text(g, font, Theme.text(sub), thumbX + 15, textY + 10, Theme.fade(toast.note != null ? Theme.ACCENT_HOVER : Theme.TEXT_DIM, alpha));
            if (toast.panorama) {
                Ui.badge360(g, font, thumbX + 4, thumbY + 4, alpha);
            }

            // pencil hint
            Ui.icon(g, Icon.PENCIL, x + CARD_WIDTH - PAD - 10, textY + 3, 10, Theme.fade(Theme.TEXT_DIM, alpha));

            // progress bar
            float remaining = 1.0F - Mth.clamp(age / (float) lifetime, 0.0F, 1.0F);
            int barW = Math.round((CARD_WIDTH - 20) * remaining);
            if (barW > 0) {
                Ui.rect(g, x + 10, y + CARD_HEIGHT - 3, barW, 2, 1, Theme.fade(Theme.ACCENT, alpha));
            }

            // The next, older card is placed 8 px above this card's drawn y, so the whole stack
            // moves with the smoothed positions.
            bottom = y - GAP;
        }
    }

    /**
     * Checks the newest card first. On a hit it removes that card, opens a screen and returns true
     * at once, so iteration stops right after the deque is modified. It returns false when no
     * stored rectangle contains the point.
     */
    public boolean mouseClicked(double mouseX, double mouseY) {
        for (Toast toast : toasts) {
            if (mouseX >= toast.x && mouseX < toast.x + toast.width && mouseY >= toast.y && mouseY < toast.y + toast.height) {
                toasts.remove(toast);
                Minecraft.getInstance().gui.setScreen(toast.panorama
                        ? new ScreenshotGalleryScreen()
                        : new ScreenshotEditorScreen(toast.file, null));
                return true;
            }
        }
        return false;
    }

    private static final class Toast {
        final File file;
        final long spawnedAt;
        final boolean panorama;
        final @Nullable String note;

        /**
         * Any negative value means the card has not been positioned yet; see the render pass.
         */
        float smoothY = -1;
        int x;
        int y;
        int width;
        int height;
        Toast(File file, boolean panorama, @Nullable String note, long spawnedAt) {
            this.file = file;
            this.panorama = panorama;
            this.note = note;
            this.spawnedAt = spawnedAt;
        }
    }
}
