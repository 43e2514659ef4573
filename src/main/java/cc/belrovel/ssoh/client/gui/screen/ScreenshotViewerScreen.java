/*
 * A full-window viewer for a list of image files, showing one at a time with a toolbar, a title
 * bar and a filmstrip. index selects the shown file; go, filmstrip clicks, keys and the wheel
 * change it, and each render frame rereads current() to draw the preview, title metadata and
 * strip. panorama() decides whether the shown file is a panorama preview, which changes the
 * editor, the favourite target and the display name. Copy, upload and download read the file on a
 * worker thread and hop back to the client thread before touching screen state. While exportModal
 * is set it takes all keyboard and mouse input and is drawn last.
 */
package cc.belrovel.ssoh.client.gui.screen;

import cc.belrovel.ssoh.client.capture.Favorites;
import cc.belrovel.ssoh.client.capture.Panoramas;
import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;
import cc.belrovel.ssoh.client.gui.widget.ExportModal;
import cc.belrovel.ssoh.client.gui.widget.UiButton;
import cc.belrovel.ssoh.client.share.Uploader;
import cc.belrovel.ssoh.client.util.ClipboardImage;
import cc.belrovel.ssoh.client.util.TextureCache;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Full-window image viewer.
 *
 * <ul>
 *   <li><b>Big preview</b> scaled to the largest size that fits, with a
 *       soft drop shadow and a border.</li>
 *   <li>The top toolbar: <b>Edit · Download · Upload · Copy · Favourite</b>,
 *       acting on the shown screenshot.</li>
 *   <li>A filmstrip of the other shots across the bottom for fast switching:
 *       click, arrow keys, or the mouse wheel.</li>
 * </ul>
 */
public class ScreenshotViewerScreen extends Screen {
    /**
     * Layout constants shared by init and rendering; the toolbar backdrop and filmstrip maths
     * repeat these widths, so they must stay in step with the button sizes in init.
     */
    private static final int MARGIN = 10;
    private static final int BAR_H = 26;
    private static final int STRIP_H = 44;
    private static final int THUMB_W = 60;

    private final List<File> files;
    private final @Nullable Screen parent;
    /**
     * Kept within 0..files.size()-1 by the constructor clamp and by go; the constructor clamp
     * still leaves 0 when the list is empty.
     */
    private int index;
    /**
     * Starts at 0 and is driven toward 1 each frame, fading in the backdrop and panels; init does
     * not reset it, so a resize does not replay the fade.
     */
    private final Anim appear = new Anim(0f);
    /**
     * Horizontal offset set by go and driven back toward 0 while rendering, producing the slide
     * between shots.
     */
    private final Anim slide = new Anim(0f);
    private @Nullable ExportModal exportModal;
    private @Nullable String flashText;
    /**
     * Time the flash message was set, in milliseconds; the render pass measures its fade in and
     * out from this.
     */
    private long flashAt;
    /**
     * Kept so the render pass can swap its icon between filled and outline stars each frame.
     */
    private UiButton favoriteButton;

    public ScreenshotViewerScreen(List<File> files, int index, @Nullable Screen parent) {
        super(Component.literal("Viewer"));
        this.files = files;
        // Clamps a caller-supplied index, e.g. 9 with 5 files becomes 4 and -2 becomes 0.
        this.index = Math.max(0, Math.min(index, files.size() - 1));
        this.parent = parent;
    }

    private File current() { return files.get(index); }

    /** Viewing an exported panorama frame (…/&lt;panoramas dir&gt;/&lt;name&gt;/preview.png)? */
    private @Nullable File panorama() {
        // Recognised only when the file is named preview.png and its grandparent is the panorama
        // directory, compared as absolute paths; the returned value is the panorama's own folder.
        File f = current();
        File dir = f.getParentFile();
        return f.getName().equals("preview.png")
                && dir != null && dir.getParentFile() != null
                && dir.getParentFile().getAbsoluteFile().equals(Panoramas.directory().getAbsoluteFile())
                ? dir : null;
    }

    /** What favourites refer to — the panorama directory or the shot itself. */
    private File subject() {
        File pano = panorama();
        return pano != null ? pano : current();
    }

    private String name() {
        // A panorama is named after its folder; a plain shot after its file name with a trailing
        // .png removed in any letter case, e.g. Shot.PNG becomes Shot.
        File pano = panorama();
        return pano != null
                ? pano.getName()
                : current().getName().replaceFirst("(?i)\\.png$", "");
    }

    @Override
    protected void init() {
        // Back button on the left; toolbar right-aligned reading RTL: Edit Download Upload Copy Favourite.
        int y = 13;
        addRenderableWidget(new UiButton(font, MARGIN + 3, y, 20, 20, this::onClose)
                .icon(Icon.BACK).variant(UiButton.Variant.GHOST).tooltip("Back to gallery  (Esc)"));
        // The Edit button takes the rightmost 58 pixels inside a 3-pixel inset; each following
        // button steps left by its width plus a 2-pixel gap (24 after Edit's gap, then 22 each).
        int x = width - MARGIN - 3 - 58;
        addRenderableWidget(new UiButton(font, x, y, 58, 20, this::edit)
                .icon(Icon.PENCIL).iconSize(10).label("Edit")
                .variant(UiButton.Variant.PRIMARY).tooltip("Open in the editor  (E)"));
        x -= 24;
        addRenderableWidget(new UiButton(font, x, y, 20, 20, this::download)
                .icon(Icon.SAVE).variant(UiButton.Variant.GHOST).tooltip("Download as PNG / JPG…"));
        x -= 22;
        addRenderableWidget(new UiButton(font, x, y, 20, 20, this::upload)
                .icon(Icon.UPLOAD).variant(UiButton.Variant.GHOST).tooltip("Upload & copy link  (U)"));
        x -= 22;
        addRenderableWidget(new UiButton(font, x, y, 20, 20, this::copy)
                .icon(Icon.COPY).variant(UiButton.Variant.GHOST).tooltip("Copy to clipboard  (Ctrl+C)"));
        x -= 22;
        favoriteButton = addRenderableWidget(new UiButton(font, x, y, 20, 20, this::toggleFavorite)
                .icon(Icon.STAR).variant(UiButton.Variant.GHOST).tooltip("Favourite  (F)"));

        // Navigation arrows, vertically centred on the screen.
        int ay = (height - 28) / 2;
        addRenderableWidget(new UiButton(font, MARGIN, ay, 28, 28, () -> go(-1))
                .icon(Icon.BACK).iconSize(14).variant(UiButton.Variant.SECONDARY)
                .radius(14).tooltip("Previous  (←)"));
        addRenderableWidget(new UiButton(font, width - MARGIN - 28, ay, 28, 28, () -> go(1))
                .icon(Icon.NEXT).iconSize(14).variant(UiButton.Variant.SECONDARY)
                .radius(14).tooltip("Next  (→)"));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    // --- navigation & actions -------------------------------------------------

    private void go(int delta) {
        // Clamps rather than wraps, so stepping past either end leaves index unchanged and the
        // early return skips the slide.
        int next = Math.max(0, Math.min(files.size() - 1, index + delta));
        if (next == index) return;
        // A positive delta starts the new image offset to the right, e.g. 0.12 of half a 480-pixel
        // screen is about 29 pixels, which the render pass eases back to centre.
        slide.set(delta * 0.12f);
        index = next;
    }

    /** Opens the right editor: PanoramaEditor for panoramas, the shot editor for the rest. */
    private void edit() {
        File pano = panorama();
        minecraft.gui.setScreen(pano != null
                ? new PanoramaEditorScreen(pano, this)
                : new ScreenshotEditorScreen(current(), this));
    }

    private void toggleFavorite() {
        // Favourites are keyed by subject(), so a panorama is favourited as its folder, not as its
        // preview image.
        boolean on = Favorites.toggle(subject());
        flash(on ? "Added to favourites" : "Removed from favourites");
    }

    private void copy() {
        // The file is captured before the async read so that switching shots mid-load still copies
        // the one that was shown.
        File f = current();
        CompletableFuture.supplyAsync(() -> {
            try {
                // ImageIO.read returns null when no reader handles the file, and exceptions are
                // mapped to null too, so both end in the same error flash.
                return ImageIO.read(f);
            } catch (Exception e) {
                return null;
            }
        }).thenAccept(img -> {
            // Flash calls are marshalled through minecraft.execute because these callbacks run off
            // the client thread.
            if (img == null) minecraft.execute(() -> flash("Couldn't read that image"));
            else ClipboardImage.copy(img)
                    .thenAccept(ok -> minecraft.execute(() ->
                            flash(ok ? "Copied to clipboard" : "Couldn't copy image")));
        });
    }

    private void upload() {
        File f = current();
        CompletableFuture.supplyAsync(() -> {
            try {
                return Files.readAllBytes(f.toPath());
            } catch (Exception e) {
                return null;
            }
        }).thenAccept(bytes -> minecraft.execute(() -> {
            if (bytes == null) flash("Couldn't read that image");
            else Uploader.uploadAndCopy(bytes, f.getName(), this::flash);
        }));
    }

    private void download() {
        File f = current();
        String name = name();
        CompletableFuture.supplyAsync(() -> {
            try {
                return ImageIO.read(f);
            } catch (Exception e) {
                return null;
            }
        }).thenAccept(img -> minecraft.execute(() -> {
            // An unreadable image silently opens nothing here, unlike copy and upload, which flash
            // an error.
            if (img == null) return;
            // The close callback clears the field, which hands input and drawing back to the
            // viewer.
            exportModal = new ExportModal(font, img, f, name, this::flash, () -> exportModal = null);
        }));
    }

    private void flash(String text) {
        this.flashText = text;
        this.flashAt = System.currentTimeMillis();
    }

    // --- input ----------------------------------------------------------------

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the export sheet is open it receives every key, including navigation keys.
        if (exportModal != null) return exportModal.keyPressed(event);
        boolean ctrl = (event.modifiers() & 0xcc0) != 0;
        int key = event.key();
        // Navigation and the shortcut keys consume the event; anything else falls through to the
        // base screen.
        if (event.isLeft()) go(-1);
        else if (event.isRight()) go(1);
        else if (key == 24 && !ctrl) upload();
        else if (key == 9 && !ctrl) toggleFavorite();
        else if (ctrl && key == 6) copy();
        else if (key == 8 || event.isConfirmation()) edit();
        else return super.keyPressed(event);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel down (negative scrollY) moves to the next shot, wheel up to the previous; the
        // event is always reported as handled.
        if (exportModal == null && scrollY != 0) go(scrollY < 0 ? 1 : -1);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (exportModal != null) return exportModal.mouseClicked(event.x(), event.y());
        // Widgets get the click first, so toolbar and arrow buttons take priority over the
        // filmstrip and double-click.
        if (super.mouseClicked(event, doubleClick)) return true;
        int hit = stripAt(event.x(), event.y());
        if (hit >= 0) {
            // Choosing from the filmstrip jumps straight to that index without the slide
            // animation.
            index = hit;
            return true;
        }
        // A double-click anywhere not on a widget or thumbnail opens the editor.
        if (doubleClick) edit();
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (exportModal != null) return exportModal.mouseDragged(event.x(), event.y());
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (exportModal != null) {
            exportModal.mouseReleased();
            return true;
        }
        return super.mouseReleased(event);
    }

    // --- filmstrip ------------------------------------------------------------

    private int stripFirst() {
        // The strip fits as many 66-pixel slots as the width minus 120 allows, e.g. width 480
        // gives 5; it then centres the current shot, so index 7 of 20 starts at 5, clamped so the
        // strip never runs past either end.
        int visible = Math.max(1, (width - 120) / (THUMB_W + 6));
        return Math.max(0, Math.min(files.size() - visible, index - visible / 2));
    }

    private int stripCount() {
        // Never more slots than files, so a short list draws a shorter, still centred strip.
        return Math.min(files.size(), Math.max(1, (width - 120) / (THUMB_W + 6)));
    }

    private int stripX() {
        // Centres the strip; the trailing 6-pixel gap is dropped, e.g. 5 slots span 324 pixels and
        // start at 78 on a 480-wide screen.
        return (width - (stripCount() * (THUMB_W + 6) - 6)) / 2;
    }

    private int stripY() {
        return height - MARGIN - STRIP_H + 6;
    }

    private int stripAt(double mx, double my) {
        // Thumbnails are 32 pixels tall, which must match the height used when drawing them.
        int th = THUMB_W - 28;
        for (int i = 0; i < stripCount(); i++) {
            if (Ui.inside(mx, my, stripX() + i * (THUMB_W + 6), stripY(), THUMB_W, th)) {
                return stripFirst() + i;
            }
        }
        return -1;
    }

    // --- rendering ------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The vanilla background is drawn only with no world loaded; a dark overlay fading with
        // appear is laid over it either way.
        if (minecraft.level == null) super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, width, height, Theme.fade(0xE6050709, appear.value()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.sync();
        float a = appear.to(1f, 14f);
        float slideOff = slide.to(0f, 16f);

        File f = current();
        // Favourite state is read every frame, so a toggle shows on the next frame without extra
        // bookkeeping.
        boolean favorite = Favorites.isFavorite(subject());
        favoriteButton.icon(favorite ? Icon.STAR_FILLED : Icon.STAR);

        // --- the big preview -----------------------------------------------
        int top = MARGIN + BAR_H + 10;
        int bottom = height - MARGIN - STRIP_H - 8;
        int availW = width - 100; // clear of the nav arrows
        int availH = Math.max(40, bottom - top);
        TextureCache.Loaded loaded = TextureCache.load(f);
        if (loaded != null) {
            // Uniform scale to fit the box clear of the bars and arrows, e.g. 1920×1080 in 380×162
            // uses 0.15 and draws 288×162.
            float scale = Math.min((float) availW / loaded.width(), (float) availH / loaded.height());
            int w = Math.round(loaded.width() * scale);
            int h = Math.round(loaded.height() * scale);
            // The slide offset is a fraction of half the screen width added to the centred x.
            int x = (width - w) / 2 + Math.round(slideOff * width * 0.5f);
            int y = top + (availH - h) / 2;
            Ui.shadow(graphics, x, y + 4, w, h, 7, 24, Theme.fade(0xB0000000, a));
            Ui.image(graphics, loaded.id(), x, y, w, h, 7, 0f, 1f, 0f, 1f, Theme.fade(0xFFFFFFFF, a));
            Ui.border(graphics, x, y, w, h, 7, Theme.fade(Theme.BORDER_STRONG, a));
            if (panorama() != null) Ui.badge360(graphics, font, x + 8, y + 8, a);
        }

        // --- title bar ------------------------------------------------------
        Component name = Theme.bold(name());
        // Locale.ROOT keeps the date text independent of the system locale; the size part is left
        // out while the texture is not loaded.
        String meta = (index + 1) + " / " + files.size()
                + "   ·   " + new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.ROOT).format(new Date(f.lastModified()))
                + (loaded != null ? "   ·   " + loaded.width() + " × " + loaded.height() : "");
        Component metaText = Theme.text(meta);
        // The panel width adds 29 pixels clearing the back button, the name, a 10-pixel gap, the
        // metadata, 12 pixels of padding, and 14 more when the star is drawn.
        int titleW = 29 + font.width(name) + 10 + font.width(metaText) + 12 + (favorite ? 14 : 0);
        Ui.panel(graphics, MARGIN, MARGIN, titleW, BAR_H, 7, Theme.fade(Theme.GLASS, a));
        int tx = MARGIN + 29;
        int ty = 19;
        if (favorite) {
            Ui.icon(graphics, Icon.STAR_FILLED, tx, ty - 1, 10,
                    Theme.fade(0xFFFFC53D, a));
            tx += 14; // makes room for the star
        }
        Ui.text(graphics, font, name, tx, ty, Theme.fade(Theme.TEXT, a));
        Ui.text(graphics, font, metaText, tx + font.width(name) + 10, ty, Theme.fade(Theme.TEXT_DIM, a));

        // Toolbar backdrop under the right-aligned buttons.
        int barX = width - MARGIN - 3 - 58 - 24 - 22 - 22 - 22 - 3;
        Ui.panel(graphics, barX, MARGIN, width - MARGIN - barX, BAR_H, 7, Theme.fade(Theme.GLASS, a));

        // --- filmstrip ------------------------------------------------------
        int first = stripFirst();
        int th = THUMB_W - 28;
        Ui.panel(graphics, stripX() - 6, stripY() - 6, stripCount() * (THUMB_W + 6) + 6, STRIP_H, 10,
                Theme.fade(Theme.GLASS, a));
        int hover = stripAt(mouseX, mouseY);
        for (int i = 0; i < stripCount(); i++) {
            int idx = first + i;
            File tf = files.get(idx);
            int sx = stripX() + i * (THUMB_W + 6);
            TextureCache.Loaded thumb = TextureCache.load(tf);
            // The current shot is fully opaque, a hovered one nearly so, and the rest dimmed.
            float alpha = idx == index ? 1f : (idx == hover ? 0.9f : 0.55f);
            if (thumb != null) {
                Ui.imageCover(graphics, thumb.id(), thumb.width(), thumb.height(),
                        sx, stripY(), THUMB_W, th, 4, Theme.fade(0xFFFFFFFF, a * alpha));
            }
            if (idx == index) Ui.border(graphics, sx - 2, stripY() - 2, THUMB_W + 4, th + 4, 5, Theme.fade(Theme.ACCENT, a));
        }
        if (hover >= 0) Ui.pointer(graphics);

        // Widgets are drawn after the preview and filmstrip so the buttons sit on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // --- transient confirmation flash ----------------------------------
        if (flashText != null) {
            long since = System.currentTimeMillis() - flashAt;
            // The message is cleared once 1.8 seconds have passed.
            if (since > 1800) flashText = null;
            else {
                // Fades in over the first 150 ms, holds, then fades out from 1400 to 1800 ms, e.g.
                // 1600 ms gives alpha 0.5.
                float ta = Math.min(1f, since / 150f) * (since > 1400 ? 1f - (since - 1400) / 400f : 1f);
                Component text = Theme.bold(flashText);
                int cw = font.width(text) + 24;
                graphics.nextStratum(); // above the scene
                Ui.panel(graphics, (width - cw) / 2, top + 6, cw, 20, 10, Theme.fade(Theme.POPUP, ta));
                Ui.text(graphics, font, text, (width - cw) / 2 + 12, top + 12, Theme.fade(Theme.TEXT, ta));
            }
        }

        // --- modal, if open -------------------------------------------------
        if (exportModal != null) {
            // Tooltips queued by widgets underneath are dropped so they are not drawn over the
            // modal.
            Ui.clearTooltip(); // don't paint tooltips on top of the sheet
            exportModal.render(graphics, mouseX, mouseY);
        } else {
            Ui.flushTooltip(graphics, font, mouseX, mouseY);
        }
    }
}
