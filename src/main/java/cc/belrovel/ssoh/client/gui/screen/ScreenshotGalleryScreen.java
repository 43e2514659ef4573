package cc.belrovel.ssoh.client.gui.screen;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.capture.CaptureInfo;
import cc.belrovel.ssoh.client.capture.Favorites;
import cc.belrovel.ssoh.client.capture.Panoramas;
import cc.belrovel.ssoh.client.capture.ScreenshotFiles;
import cc.belrovel.ssoh.client.capture.ScreenshotWatcher;
import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;
import cc.belrovel.ssoh.client.gui.widget.ConfirmModal;
import cc.belrovel.ssoh.client.gui.widget.ContextMenu;
import cc.belrovel.ssoh.client.gui.widget.ExportModal;
import cc.belrovel.ssoh.client.gui.widget.RenameModal;
import cc.belrovel.ssoh.client.gui.widget.UiButton;
import cc.belrovel.ssoh.client.share.Uploader;
import cc.belrovel.ssoh.client.util.ClipboardImage;
import cc.belrovel.ssoh.client.util.SaveDialog;
import cc.belrovel.ssoh.client.util.SystemTrash;
import cc.belrovel.ssoh.client.util.TextureCache;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The in-game screenshot browser window: a floating, draggable panel with a
 * grid of card-style entries for screenshots and panoramas.
 *
 * <p>Hovering a card shows small action discs along the top of its thumbnail
 * (download, copy, info, delete) and on its name row (favourite, rename, and
 * for panoramas "set as title screen").
 */
public class ScreenshotGalleryScreen extends Screen {

    private static final int HEADER = 38;
    private static final int PAD = 12;
    private static final int GAP = 10;
    private static final int MIN_CARD = 118;
    private static final int META_H = 30; // name + meta line under the thumbnail
    private static final int MARGIN = 24;

    /** Where the panel is placed (after a drag), as an offset from centre. */
    private static int savedOffsetX;
    private static int savedOffsetY;

    /** Everything on disk, newest first. Search filters this into {@link #files}. */
    private List<File> allFiles = List.of();
    /** Display order, kept in sync with on-screen positions for click hit-testing. */
    private List<File> files = List.of();

    /** Height of the search box in the header. */
    private static final int SEARCH_H = 20;
    private String searchQuery = "";
    /** Keyboard focus for the search box. */
    private boolean searchFocused;
    /** Ctrl+A selects the text; the next edit replaces it (standard text-field). */
    private boolean searchSelectAll;
    /** Lowercased searchable blob per screenshot, built lazily off-thread from
     *  the capture sidecars. */
    private final java.util.Map<File, String> searchIndex = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Read and set on the client thread only. The map it guards is filled by the background pass,
     * which is why that map is concurrent.
     */
    private boolean searchIndexStarted;
    /** Search box bounds, set while rendering; width 0 when the window is too narrow. */
    private int searchX, searchW;

    /** The rename dialog — while open, it takes all keys and characters. */
    private @Nullable RenameModal renameModal;

    /** Whether edit-text mode is currently on, so modal/focus changes that flip
     *  {@link #wantsTextInput} toggle it exactly once. */
    private boolean textInputOn;

    private final java.util.Map<File, Anim> hoverAnims = new java.util.HashMap<>();
    private final Anim appear = new Anim(0f);

    private final Anim scrollAnim = new Anim(0f);
    private double scrollTarget;
    private int maxScroll;

    private int winX, winY, winW, winH;
    private boolean draggingWindow;
    private double dragOffsetX, dragOffsetY;

    private final @Nullable Screen parent;
    private @Nullable ConfirmModal modal;
    private @Nullable ExportModal exportModal;
    private @Nullable String flashText;
    private long flashAt;

    // The info side panel — clicking a card's info button slides this in at the
    // right edge of the window, showing everything about that one capture.
    private static final int INFO_W = 178;
    private static final int INFO_ROW = 12;
    private @Nullable File infoFile;
    private java.util.@Nullable Map<String, String> infoRaw;
    private java.util.Map<String, String> infoFileRows = new java.util.LinkedHashMap<>();
    private java.util.Map<String, String> infoCaptureRows = new java.util.LinkedHashMap<>();
    private final Anim infoAnim = new Anim(0f);
    private double infoScroll;
    private int infoContentH;

    // Header controls
    private UiButton folderButton;
    private UiButton resetPanoramaButton;
    private UiButton sortButton;
    private @Nullable ContextMenu menu;

    /** Newest first by default. */
    private enum Sort {
        NEWEST("Newest first"), OLDEST("Oldest first"), LARGEST("Largest first"),
        SMALLEST("Smallest first"), NAME("Name (A–Z)");

        final String label;

        Sort(String label) {
            this.label = label;
        }
    }

    /** Filters stack on top of the current sort and search. */
    private enum Filter {
        ALL("Everything"), FAVORITES("Favourites"),
        EDITED("Edited"), SCREENSHOTS("Screenshots only"), PANORAMAS("Panoramas only");

        final String label;

        Filter(String label) {
            this.label = label;
        }
    }

    /** Persists across reopens within the session. */
    private static Sort sort = Sort.NEWEST;
    private static Filter filter = Filter.ALL;

    // Close cross in the header's top-right
    private UiButton closeButton;

    // ── multi-select ─────────────────────────────────────────────────────────
    // Selection is by file, not index, so it survives re-sorting/filtering. A
    // panorama selects as a single unit (its preview file stands in for the
    // whole folder).
    private final java.util.LinkedHashSet<File> selection = new java.util.LinkedHashSet<>();
    private int selectionAnchor = -1;

    private static final int SEL_BAR_H = 28;
    private static final int SEL_BTN_H = 20;

    private static final int TRASH = 16;
    /** Filesystem-reserved characters. */
    private static final String INVALID_CHARS = "/\\:*?\"<>|";

    public ScreenshotGalleryScreen() {
        this(null);
    }

    public ScreenshotGalleryScreen(@Nullable Screen parent) {
        super(Component.literal("Screenshots"));
        this.parent = parent;
    }

    /** Esc leaves the gallery to its parent screen. */
    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the listing is reread and the window re-placed then
        // too.
        allFiles = listItems();
        applySearch();

        // The window fills the screen less a 24 px margin on each side, held to 260–660 by
        // 180–440. Example: width 854 gives 806, which is clamped to 660.
        winW = Mth.clamp(width - MARGIN * 2, 260, 660);
        winH = Mth.clamp(height - MARGIN * 2, 180, 440);
        placeWindow();

        // sort & filter dropdown
        sortButton = addRenderableWidget(new UiButton(font, 0, 0, 22, 22, this::openSortMenu)
                .icon(Icon.SORT).variant(UiButton.Variant.GHOST)
                .selected(() -> sort != Sort.NEWEST || filter != Filter.ALL)
                .tooltip("Sort & filter"));

        // restore the vanilla title-screen panorama
        resetPanoramaButton = addRenderableWidget(new UiButton(font, 0, 0, 22, 22, this::resetPanorama)
                .icon(Icon.REVERT).variant(UiButton.Variant.GHOST)
                .tooltip("Reset title screen panorama to vanilla"));

        // open the screenshots folder in the file manager
        folderButton = addRenderableWidget(new UiButton(font, 0, 0, 22, 22, this::openFolder)
                .icon(Icon.FOLDER).variant(UiButton.Variant.GHOST)
                .tooltip("Open screenshots folder"));

        closeButton = addRenderableWidget(new UiButton(font, 0, 0, 22, 22, this::onClose).icon(Icon.CLOSE)
                .variant(UiButton.Variant.GHOST).tooltip("Close  (Esc)"));
        positionButtons();
    }

    private void placeWindow() {
        winX = (width - winW) / 2 + savedOffsetX;
        winY = (height - winH) / 2 + savedOffsetY;
        clampWindow();
    }

    private void clampWindow() {
        // The max() keeps the range valid when the window is wider than the screen allows; it then
        // sits at 4.
        winX = Mth.clamp(winX, 4, Math.max(4, width - winW - 4));
        winY = Mth.clamp(winY, 4, Math.max(4, height - winH - 4));
        // The offset is recomputed from the clamped spot, so the next opening starts where the
        // window ended up.
        savedOffsetX = winX - (width - winW) / 2;
        savedOffsetY = winY - (height - winH) / 2;
    }

    private void positionButtons() {
        // Buttons are right-aligned, 22 px wide, 4 px apart and 8 px from the edge. From the
        // window's right edge: close at −30, folder at −56, reset at −82, sort at −108.
        int by = winY + (HEADER - 22) / 2;
        closeButton.setPosition(winX + winW - 8 - 22, by);
        folderButton.setPosition(winX + winW - 8 - 22 - 4 - 22, by);
        resetPanoramaButton.setPosition(winX + winW - 8 - 22 - 4 - 22 - 4 - 22, by);
        sortButton.setPosition(winX + winW - 8 - 22 - 4 - 22 - 4 - 22 - 4 - 22, by);
    }

    private void openFolder() {
        String path = ScreenshotFiles.directory().getAbsolutePath();
        // The opener is picked from os.name, and anything that is neither Windows nor macOS gets
        // xdg-open. The process is started without waiting, and a launch failure is only logged.
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        String[] command;
        if (os.contains("win")) {
            command = new String[]{"explorer", path};
        } else if (os.contains("mac")) {
            command = new String[]{"open", path};
        } else {
            command = new String[]{"xdg-open", path};
        }
        try {
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            ScreenShotingOverhaul.LOGGER.warn("Failed to open screenshots folder", e);
        }
    }

    /**
     * Returning false keeps a singleplayer world running behind the gallery.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ── layout geometry ──────────────────────────────────────────────────────

    private int contentX() {
        return winX + PAD;
    }

    /**
     * The +1 skips the header rule.
     */
    private int contentY() {
        return winY + HEADER + 1;
    }

    private int contentW() {
        return winW - PAD * 2;
    }

    private int contentH() {
        return winH - HEADER - 1;
    }

    private int columns() {
        // The +GAP allows for one gap fewer than cards. Example: winW 660 gives contentW 636, and
        // (636 + 10) / 128 = 5 columns. There is never fewer than 1.
        return Math.max(1, (contentW() + GAP) / (MIN_CARD + GAP));
    }

    private int cardW() {
        int cols = columns();
        // The leftover width is shared out: (636 − 4 × 10) / 5 = 119 px per card, with integer
        // division dropping the remainder.
        return (contentW() - GAP * (cols - 1)) / cols;
    }

    private int thumbH() {
        // A 16:9 thumbnail inside the card's 4 px inset on each side: round(111 × 9 / 16) = 62.
        return Math.round((cardW() - 8) * 9f / 16f);
    }

    private int cardH() {
        // For the 119 px card: 62 + 4 + 30 = 96.
        return thumbH() + 4 + META_H;
    }

    private int cardX(int index) {
        return contentX() + (index % columns()) * (cardW() + GAP);
    }

    private int cardY(int index) {
        // Rows start one PAD below the header rule and follow the eased scroll value, not the
        // target.
        return contentY() + PAD + (index / columns()) * (cardH() + GAP) - Math.round(scrollAnim.value());
    }

    /**
     * Index of the card under the cursor. Returns -1 anywhere else — including the
     * gaps between cards and the info panel.
     */
    private int indexAt(double mx, double my) {
        if (!Ui.inside(mx, my, winX, contentY(), winW, contentH()) || overInfoPanel(mx, my)) {
            return -1;
        }
        for (int i = 0; i < files.size(); i++) {
            if (Ui.inside(mx, my, cardX(i), cardY(i), cardW(), cardH())) {
                return i;
            }
        }
        return -1;
    }

    /** Delete disc in the thumbnail's top-right corner. */
    private int[] trashButton(int index) {
        // The disc sits at the thumbnail's top-right: 4 px card inset, 4 px margin, 16 px disc.
        return new int[]{cardX(index) + cardW() - 4 - 4 - TRASH, cardY(index) + 4 + 4};
    }

    /** Info disc, directly left of the delete disc. */
    private int[] infoButton(int index) {
        int[] trash = trashButton(index);
        // Each disc is 16 px wide with a 4 px gap. On a 119 px card, counted from cardX: trash at
        // +95, info at +75, copy at +55, download at +35.
        return new int[]{trash[0] - TRASH - 4, trash[1]};
    }

    /** Copy-to-clipboard disc, another slot left. */
    private int[] copyButton(int index) {
        int[] info = infoButton(index);
        return new int[]{info[0] - TRASH - 4, info[1]};
    }

    /** Save-as-PNG/JPG disc, leftmost of the row. */
    private int[] downloadButton(int index) {
        int[] copy = copyButton(index);
        return new int[]{copy[0] - TRASH - 4, copy[1]};
    }

    private boolean overDownload(int index, double mx, double my) {
        int[] b = downloadButton(index);
        return Ui.inside(mx, my, b[0], b[1], TRASH, TRASH);
    }

    /**
     * Opens the PNG/JPG save dialog for {@code file}, reading the image off the
     * main thread.
     */
    private void openExport(File file) {
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                // ImageIO.read returns null for a format it can't decode, so the null check below
                // covers unreadable and undecodable files alike.
                return javax.imageio.ImageIO.read(file);
            } catch (IOException e) {
                return null;
            }
        }).thenAccept(image -> minecraft.execute(() -> {
            if (image == null) {
                flash("Couldn't read that image");
                return;
            }
            // The export dialog replaces any open confirm dialog.
            modal = null;
            exportModal = new ExportModal(font, image, file, displayName(file), this::flash, () -> exportModal = null);
        }));
    }

    /**
     * Buttons on a card's name row, counted from the right edge: slot 0 is the
     * favourite star, slot 1 rename, slot 2 (panoramas only) set as title screen.
     */
    private int[] nameRowButton(int index, int slot) {
        // Slot 0 sits 6 px in from the card's right edge, and each further slot is 18 px to the
        // left. The 16 px disc is centred in the 30 px meta strip: (96 − 62 − 4 − 16) / 2 = 7.
        int x = cardX(index) + cardW() - 6 - TRASH - slot * 18;
        int y = cardY(index) + 4 + thumbH() + (cardH() - thumbH() - 4 - TRASH) / 2;
        return new int[]{x, y};
    }

    private int nameRowButtons(File file) {
        return panoramaOf(file) != null ? 3 : 2;
    }

    private int[] starButton(int index) {
        return nameRowButton(index, 0);
    }

    private boolean overStar(int index, double mx, double my) {
        int[] b = starButton(index);
        return Ui.inside(mx, my, b[0], b[1], TRASH, TRASH);
    }

    /** The hover layer's promoted action pill, centred on the thumbnail. */
    private boolean overEditPill(int index, double mx, double my) {
        File file = files.get(index);
        Component action = Theme.bold(panoramaOf(file) != null ? "Preview & filters" : "Edit");
        // This must match the pill drawn in renderCard: text width plus 12 px padding plus 14 px
        // icon, 16 px tall, centred on the thumbnail.
        int pillW = font.width(action) + 12 + 14;
        int tx = cardX(index) + 4;
        int ty = cardY(index) + 4;
        int tw = cardW() - 8;
        int th = thumbH();
        int px = tx + (tw - pillW) / 2;
        int py = ty + (th - TRASH) / 2;
        return Ui.inside(mx, my, px, py, pillW, TRASH);
    }

    private int[] renameButton(int index) {
        return nameRowButton(index, 1);
    }

    private boolean overRename(int index, double mx, double my) {
        int[] b = renameButton(index);
        return Ui.inside(mx, my, b[0], b[1], TRASH, TRASH);
    }

    /** Panoramas only: sets it as the title screen, one slot left of rename. */
    private int[] titleButton(int index) {
        return nameRowButton(index, 2);
    }

    private boolean overTitleButton(int index, double mx, double my) {
        int[] b = titleButton(index);
        return Ui.inside(mx, my, b[0], b[1], TRASH, TRASH);
    }

    private boolean overCopy(int index, double mx, double my) {
        int[] b = copyButton(index);
        return Ui.inside(mx, my, b[0], b[1], TRASH, TRASH);
    }

    /**
     * Uploads the shot to the share host and copies the link. Panoramas upload just
     * their preview image. Reads off-thread like the clipboard path does.
     */
    private void uploadImage(File file) {
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return null;
            }
        }).thenAccept(bytes -> minecraft.execute(() -> {
            if (bytes == null) {
                flash("Couldn't read that image");
                return;
            }
            // The upload name is the shown name plus ".png". A panorama uploads the bytes of its
            // preview file.
            Uploader.uploadAndCopy(bytes, displayName(file) + ".png", this::flash);
        }));
    }

    /**
     * Reads the image off the main thread and hands its pixels to the desktop
     * clipboard. Panoramas copy their preview image.
     */
    private void copyImage(File file) {
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return javax.imageio.ImageIO.read(file);
            } catch (IOException e) {
                return null;
            }
        }).thenAccept(image -> {
            if (image == null) {
                minecraft.execute(() -> flash("Couldn't read that image"));
                return;
            }
            // This is called on the pool thread; only the result message is handed back to the
            // client thread.
            ClipboardImage.copy(image)
                    .thenAccept(ok -> minecraft.execute(() ->
                            flash(ok ? "Copied to clipboard" : "Couldn't copy image")));
        });
    }

    private boolean overInfo(int index, double mx, double my) {
        int[] b = infoButton(index);
        return Ui.inside(mx, my, b[0], b[1], TRASH, TRASH);
    }

    private boolean overTrash(int index, double mx, double my) {
        int[] b = trashButton(index);
        return Ui.inside(mx, my, b[0], b[1], TRASH, TRASH);
    }

    // ── data ─────────────────────────────────────────────────────────────────

    /**
     * Screenshots and panoramas alike, newest first. A panorama is represented by
     * its preview file so the grid, viewer and selection logic only ever deal
     * with one kind of item.
     */
    private static List<File> listItems() {
        List<File> items = new java.util.ArrayList<>(ScreenshotFiles.listAll());
        for (File panorama : Panoramas.listAll()) {
            items.add(Panoramas.preview(panorama));
        }
        // A panorama is ordered by the modification time of its preview file.
        items.sort(Comparator.comparingLong(File::lastModified).reversed());
        return items;
    }

    /** The enclosing panorama folder when {@code file} is a panorama's preview. */
    private static @Nullable File panoramaOf(File file) {
        File parent = file.getParentFile();
        // Both checks are needed: the file must be its folder's preview, and that folder must sit
        // directly in the panoramas directory. A same-named file anywhere else stays a plain
        // screenshot.
        if (parent != null && file.equals(Panoramas.preview(parent)) && parent.getParentFile() != null
                && parent.getParentFile().getAbsoluteFile().equals(Panoramas.directory().getAbsoluteFile())) {
            return parent;
        }
        return null;
    }

    /** Makes {@code panorama} the title-screen backdrop. */
    private void usePanorama(File panorama) {
        if (Panoramas.isActive(panorama)) {
            flash("Already your title screen panorama");
            return;
        }
        Panoramas.setActive(panorama);
        flash("Set as title screen panorama");
    }

    private void resetPanorama() {
        Panoramas.setActive(null);
        flash("Title screen panorama reset to vanilla");
    }

    private String displayName(File file) {
        File panorama = panoramaOf(file);
        // Only one trailing ".png" is dropped, in any case: "shot.PNG" becomes "shot".
        return panorama != null ? panorama.getName() : file.getName().replaceFirst("(?i)\\.png$", "");
    }

    private void askDelete(File file) {
        String name = displayName(file);
        boolean isPanorama = panoramaOf(file) != null;
        modal = new ConfirmModal(
                font,
                isPanorama ? "Delete panorama?" : "Delete screenshot?",
                "\"" + name + "\" will be moved to your " + SystemTrash.trashName() + ", so you can still restore it from there.",
                "Delete",
                () -> {
                    modal = null;
                    delete(file);
                },
                () -> modal = null
        );
    }

    private void toggleFavorite(File file) {
        File panorama = panoramaOf(file);
        boolean now = Favorites.toggle(panorama != null ? panorama : file);
        flash(now ? "Added to favourites" : "Removed from favourites");
        if (filter == Filter.FAVORITES) {
            applySearch(); // the item may have just left the view
        }
    }

    /** Copies {@code file} (or the whole panorama folder) under a fresh name. */
    private void duplicate(File file) {
        File panorama = panoramaOf(file);
        try {
            if (panorama != null) {
                // A panorama copy sits beside the original as "<name> copy", then "<name> copy 2",
                // and so on.
                File target = freeName(panorama.getParentFile(), panorama.getName() + " copy", "");
                Files.createDirectories(target.toPath());
                // Only the folder's direct entries are copied.
                File[] parts = panorama.listFiles();
                if (parts != null) {
                    for (File part : parts) {
                        Files.copy(part.toPath(), new File(target, part.getName()).toPath());
                    }
                }
                flash("Duplicated as " + target.getName());
            } else {
                File target = freeName(file.getParentFile(), displayName(file) + " copy", ".png");
                ScreenshotWatcher.ignore(target); // a copy, not a fresh capture
                Files.copy(file.toPath(), target.toPath());
                ScreenshotFiles.copySidecars(file, target);
                flash("Duplicated as " + displayName(target));
            }
        } catch (IOException e) {
            ScreenShotingOverhaul.LOGGER.warn("Failed to duplicate {}", file, e);
            flash("Couldn't duplicate that");
        }
        // The listing reloads whether or not the copy succeeded.
        allFiles = listItems();
        applySearch();
    }

    /** The first unused name in {@code dir}: {@code base}, then {@code base 2}, … */
    private static File freeName(File dir, String base, String suffix) {
        // Example: if "shot copy.png" is taken, the result is "shot copy 2.png", then 3, and so
        // on.
        File candidate = new File(dir, base + suffix);
        int i = 2;
        while (candidate.exists()) {
            candidate = new File(dir, base + " " + i + suffix);
            i++;
        }
        return candidate;
    }

    // ── context menu ─────────────────────────────────────────────────────────

    /** Right-click menu — everything the hover toolbar offers, and a little more. */
    private void openCardMenu(File file, int x, int y) {
        File panorama = panoramaOf(file);
        boolean favorite = Favorites.isFavorite(panorama != null ? panorama : file);
        // indexOf gives -1 if the file has left the list; Math.max then opens the viewer at the
        // first item.
        int index = files.indexOf(file);
        ContextMenu m = new ContextMenu(font)
                .item(Icon.IMAGE, "View", () -> minecraft.gui.setScreen(
                        new ScreenshotViewerScreen(files, Math.max(0, index), this)))
                .item(panorama != null ? Icon.DRAG : Icon.PENCIL,
                        panorama != null ? "Preview & filters" : "Edit", () -> openEditor(file))
                .separator()
                .item(favorite ? Icon.STAR_FILLED : Icon.STAR,
                        favorite ? "Remove from favourites" : "Add to favourites", () -> toggleFavorite(file))
                .item(Icon.TEXT, "Rename…", () -> askRename(file))
                .item(Icon.DUPLICATE, "Duplicate", () -> duplicate(file))
                .item(Icon.COPY, panorama != null ? "Copy preview" : "Copy image", () -> copyImage(file))
                .item(Icon.UPLOAD, panorama != null ? "Upload preview & copy link" : "Upload & copy link",
                        () -> uploadImage(file))
                .item(Icon.SAVE, "Download…", () -> openExport(file))
                .item(Icon.INFO, "Info", () -> openInfo(file));
        if (panorama != null) {
            m.item(Icon.IMAGE, "Set as title screen", () -> usePanorama(panorama));
        }
        m.separator()
                .danger(Icon.TRASH, "Delete…", () -> askDelete(file));
        menu = m.at(x, y);
    }

    // ── delete ───────────────────────────────────────────────────────────────

    /** Opens the screenshot editor, or the panorama editor for a panorama. */
    private void openEditor(File file) {
        File panorama = panoramaOf(file);
        minecraft.gui.setScreen(panorama != null
                ? new PanoramaEditorScreen(panorama, this)
                : new ScreenshotEditorScreen(file, this));
    }

    /** Moves the screenshot to the system trash and reports the result. */
    private void delete(File file) {
        try {
            boolean trashed = trash(file);
            flash(trashed ? "Moved to " + SystemTrash.trashName() : "Deleted");
        } catch (Exception e) {
            ScreenShotingOverhaul.LOGGER.warn("Failed to delete screenshot {}", file, e);
            flash("Couldn't delete that screenshot");
        }
        // The listing refreshes even after a failure, so the grid matches what is on disk.
        refresh();
    }

    /**
     * Move one item (screenshot or whole panorama folder) to the system trash,
     * with its sidecars, favourite mark, title-screen flag and cached texture.
     * Shared by the single and batch delete paths.
     */
    private boolean trash(File file) throws Exception {
        // If the info panel shows this item, it is closed first.
        if (file.equals(infoFile)) {
            infoFile = null;
        }

        TextureCache.invalidate(file); // free its GPU texture
        // delete() words its message from this value: true names the system trash, false reports a
        // plain "Deleted". Exceptions go to the caller, where the single path flashes an error and
        // the batch path counts it.
        boolean trashed;
        File panorama = panoramaOf(file);
        if (panorama != null) {
            if (Panoramas.isActive(panorama)) {
                Panoramas.setActive(null); // don't leave the title pointing at a trashed folder
            }
            trashed = SystemTrash.moveToTrash(panorama); // the whole capture folder
        } else {
            trashed = SystemTrash.moveToTrash(file);
        }
        // Favourites are keyed by the panorama folder or the screenshot file, the same key
        // toggleFavorite uses.
        Favorites.removed(panorama != null ? panorama : file);
        for (File sidecar : ScreenshotFiles.sidecarsOf(file)) {
            if (sidecar.isFile()) {
                SystemTrash.moveToTrash(sidecar); // sidecars go too, not orphaned
            }
        }
        // Hover animations are keyed by grid file. Dropping the entry keeps the map from
        // collecting paths that are gone.
        hoverAnims.remove(file);
        return trashed;
    }

    /** Reload the listing and drop any selection that no longer exists. */
    private void refresh() {
        allFiles = listItems();
        applySearch();
    }

    // ── multi-select ─────────────────────────────────────────────────────────

    /** The file on disk behind a grid item: a panorama's folder, or the screenshot itself. */
    private static File itemOf(File file) {
        File panorama = panoramaOf(file);
        return panorama != null ? panorama : file;
    }

    /**
     * Plain and ctrl toggles move the anchor. Shift ranges don't, so successive shift-clicks all
     * extend from the same card.
     */
    private void toggleSelected(int index) {
        File file = files.get(index);
        if (!selection.remove(file)) {
            selection.add(file);
        }
        selectionAnchor = index;
    }

    /** Shift-click: extend the selection across a range from the anchor. */
    private void selectRange(int index) {
        // An anchor of -1, or one past the end after the results shrank, falls back to a plain
        // toggle.
        if (selectionAnchor < 0 || selectionAnchor >= files.size()) {
            toggleSelected(index);
            return;
        }
        int from = Math.min(selectionAnchor, index);
        int to = Math.max(selectionAnchor, index);
        // A range only adds. Cards already selected outside it stay selected.
        for (int i = from; i <= to; i++) {
            selection.add(files.get(i));
        }
    }

    private void selectAll() {
        // applySearch trims the selection to the visible files, so equal sizes mean everything
        // visible is selected.
        if (selection.size() == files.size()) {
            selection.clear(); // toggle: a second ctrl+A deselects
        } else {
            selection.addAll(files);
        }
    }

    private void clearSelection() {
        selection.clear();
        selectionAnchor = -1;
    }

    private String countLabel(int n) {
        return n + (n == 1 ? " item" : " items");
    }

    // ── batch actions ────────────────────────────────────────────────────────

    /** Unfavourites everything when all selected items are favourites, otherwise favourites the rest. */
    private void favoriteSelection() {
        boolean allFavorite = true;
        for (File file : selection) {
            allFavorite &= Favorites.isFavorite(itemOf(file));
        }
        // Example: with three selected and two already favourite, only the third is toggled, and
        // all three end up favourite.
        for (File file : selection) {
            File item = itemOf(file);
            // mixed selection: favourite the rest rather than flip each one
            if (allFavorite || !Favorites.isFavorite(item)) {
                Favorites.toggle(item);
            }
        }
        flash(allFavorite
                ? "Removed " + countLabel(selection.size()) + " from favourites"
                : "Added " + countLabel(selection.size()) + " to favourites");
        if (filter == Filter.FAVORITES) {
            applySearch();
        }
    }

    private void askDeleteSelection() {
        // The count is taken when the dialog opens and reused in the success message.
        int n = selection.size();
        if (n == 0) {
            return;
        }
        modal = new ConfirmModal(
                font,
                "Delete " + countLabel(n) + "?",
                "They'll be moved to your " + SystemTrash.trashName() + ", so you can still restore them from there.",
                "Delete",
                () -> {
                    modal = null;
                    int failed = 0;
                    boolean deleted = false;
                    // The loop runs over a snapshot of the selection. A failure is logged and
                    // counted, and the remaining items still go.
                    for (File file : List.copyOf(selection)) {
                        try {
                            deleted |= !trash(file);
                        } catch (Exception e) {
                            ScreenShotingOverhaul.LOGGER.warn("Failed to delete screenshot {}", file, e);
                            failed++;
                        }
                    }
                    flash(failed == 0
                            ? deleted ? "Deleted " + countLabel(n) : "Moved " + countLabel(n) + " to " + SystemTrash.trashName()
                            : "Couldn't delete " + countLabel(failed));
                    clearSelection();
                    refresh();
                },
                () -> modal = null
        );
    }

    /**
     * Copies — or with {@code move}, moves — the selection into a chosen folder
     * via the native picker. The copying itself happens off the main thread.
     */
    private void exportSelection(boolean move) {
        // The snapshot is taken now because the folder picker answers later, and the selection may
        // have changed by then.
        List<File> items = List.copyOf(selection);
        if (items.isEmpty()) {
            return;
        }
        boolean opened = SaveDialog.chooseFolder(dir -> {
            if (dir == null) {
                return;
            }
            // Copying or moving into the screenshots folder itself is refused.
            if (dir.getAbsoluteFile().equals(ScreenshotFiles.directory().getAbsoluteFile())) {
                flash("That's already the screenshots folder");
                return;
            }

            // Moving: unhook the title-screen flag, favourites, textures and the
            // info panel from the files before they leave.
            if (move) {
                for (File file : items) {
                    File panorama = panoramaOf(file);
                    if (panorama != null && Panoramas.isActive(panorama)) {
                        Panoramas.setActive(null);
                    }
                    Favorites.removed(itemOf(file));
                    TextureCache.invalidate(file);
                    if (file.equals(infoFile)) {
                        infoFile = null;
                    }
                }
            }

            // File work runs on a pool thread. Only the finished count comes back to the client
            // thread for the message and refresh.
            java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                int done = 0;
                for (File file : items) {
                    File source = itemOf(file);
                    try {
                        boolean folder = source.isDirectory();
                        // Folders keep their name, and screenshots get their shown name plus
                        // ".png". freeName adds " 2", " 3", … rather than overwrite: a taken
                        // "sunset.png" becomes "sunset 2.png".
                        File target = folder ? freeName(dir, source.getName(), "") : freeName(dir, displayName(file), ".png");
                        if (move) {
                            moveTree(source, target);
                            if (!folder) {
                                // the moved shot's sidecars go to the trash rather than being left behind
                                for (File sidecar : ScreenshotFiles.sidecarsOf(file)) {
                                    if (sidecar.isFile()) {
                                        SystemTrash.moveToTrash(sidecar);
                                    }
                                }
                            }
                        } else {
                            copyTree(source, target);
                        }
                        done++;
                    } catch (Exception e) {
                        ScreenShotingOverhaul.LOGGER.warn("Failed to {} {} to {}",
                                move ? "move" : "export", source, dir, e);
                    }
                }
                return done;
            }).thenAccept(done -> minecraft.execute(() -> {
                String verb = move ? "Moved " : "Exported ";
                // A partial result reads, for example, "Moved 3 of 5 (see log)".
                flash(done == items.size()
                        ? verb + countLabel(done) + " to " + dir.getName()
                        : verb + done + " of " + items.size() + " (see log)");
                // Only a move changes the library. An export leaves the selection and the grid as
                // they are.
                if (move) {
                    clearSelection();
                    refresh();
                }
            }));
        });
        // False is reported to the user as another file dialog still being open.
        if (!opened) {
            flash("A file dialog is already open");
        }
    }

    /** Recursive copy, so panorama folders come along whole. */
    private static void copyTree(File source, File target) throws IOException {
        if (source.isDirectory()) {
            Files.createDirectories(target.toPath());
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(target, child.getName()));
                }
            }
        } else {
            // Files.copy with no options fails if the target already exists.
            Files.copy(source.toPath(), target.toPath());
        }
    }

    /** Move a file or folder — {@code Files.move}, falling back to copy + delete. */
    private static void moveTree(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath());
        } catch (IOException e) {
            copyTree(source, target);
            // This is reached only after copyTree returned. A failed copy throws before anything
            // is deleted.
            deleteTree(source);
        }
    }

    /** Recursive delete — used only as the move fallback, after a copy succeeded. */
    private static void deleteTree(File file) throws IOException {
        // Children are deleted first, because Files.delete refuses a non-empty directory.
        // listFiles gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        Files.delete(file.toPath());
    }

    /** One chip on the floating selection bar. */
    private record BarAction(Icon icon, String label, String tip, Runnable action, boolean danger) {
    }

    /** The bar's chips — one source for geometry (width fitting) and drawing. */
    private List<BarAction> barActions() {
        // This starts true only when something is selected, so an empty selection never shows
        // "Unfavourite".
        boolean allFavorite = !selection.isEmpty();
        for (File file : selection) {
            allFavorite &= Favorites.isFavorite(itemOf(file));
        }
        // This order is the chip order on the bar, the order of the batch menu, and the index the
        // bar's hit test uses.
        return List.of(
                new BarAction(Icon.CHECK, selection.size() == files.size() ? "None" : "All",
                        "Select all  (Ctrl+A)", this::selectAll, false),
                new BarAction(allFavorite ? Icon.STAR_FILLED : Icon.STAR,
                        allFavorite ? "Unfavourite" : "Favourite", "Toggle favourite for all selected",
                        this::favoriteSelection, false),
                new BarAction(Icon.SAVE, "Export", "Copy the files into a folder…",
                        () -> exportSelection(false), false),
                new BarAction(Icon.FOLDER, "Move", "Move the files out to another folder…",
                        () -> exportSelection(true), false),
                new BarAction(Icon.TRASH, "Delete", "Move to " + SystemTrash.trashName() + "  (Del)",
                        this::askDeleteSelection, true)
        );
    }

    /** A chip is its content: icon span, gap, and its bold label. */
    private int barActionW(BarAction a) {
        // The 20 px covers the icon drawn at +6 and the text that starts at +20; 7 px is the right
        // padding. Example: a 30 px label makes a 57 px chip.
        return 20 + font.width(Theme.bold(a.label())) + 7;
    }

    /**
     * The floating bar's {@code {x, y, w, h}}, or null with nothing selected,
     * centred along the bottom of the window.
     */
    private int @Nullable [] selectionBar() {
        if (selection.isEmpty()) {
            return null;
        }
        // The width adds up padding, the count label, each chip plus a 3 px gap, and the close
        // button with its padding. It is capped at winW − 16, so a 260 px window gives a bar of at
        // most 244 px.
        int w = 10 + font.width(Theme.bold(countLabel(selection.size()) + " selected")) + 10;
        for (BarAction a : barActions()) {
            w += barActionW(a) + 3;
        }
        w += SEL_BTN_H + 10; // the close X
        w = Math.min(w, winW - 16);
        // The bar is centred and sits 10 px above the window's bottom edge.
        return new int[]{winX + (winW - w) / 2, winY + winH - SEL_BAR_H - 10, w, SEL_BAR_H};
    }

    /** Each chip button's {@code {x, width}} in bar order — draw and hit-test share them. */
    private List<int[]> barButtonRects(int[] bar) {
        List<int[]> out = new java.util.ArrayList<>();
        // This must add up the same widths as selectionBar, or the hit areas drift away from the
        // drawn chips.
        int x = bar[0] + 10 + font.width(Theme.bold(countLabel(selection.size()) + " selected")) + 10;
        for (BarAction a : barActions()) {
            out.add(new int[]{x, barActionW(a)});
            x += barActionW(a) + 3;
        }
        // The close X is pinned to the bar's right end regardless of the chips. It is the one
        // entry past the actions list.
        out.add(new int[]{bar[0] + bar[2] - 4 - SEL_BTN_H, SEL_BTN_H}); // close X
        return out;
    }

    /** Runs the bar button under the cursor. True when the point was on the bar. */
    private boolean selectionBarClicked(double mx, double my) {
        int[] bar = selectionBar();
        if (bar == null || !Ui.inside(mx, my, bar[0], bar[1], bar[2], bar[3])) {
            return false;
        }
        List<BarAction> actions = barActions();
        List<int[]> rects = barButtonRects(bar);
        int by = bar[1] + 4;
        for (int i = 0; i < rects.size(); i++) {
            if (Ui.inside(mx, my, rects.get(i)[0], by, rects.get(i)[1], SEL_BTN_H)) {
                // An index past the action list is the close X.
                if (i < actions.size()) {
                    actions.get(i).action().run();
                } else {
                    clearSelection();
                }
                break;
            }
        }
        return true; // a click on the bar never leaks through to the grid
    }

    private void renderSelectionBar(GuiGraphicsExtractor g, int mouseX, int mouseY, float f) {
        int[] bar = selectionBar();
        if (bar == null) {
            return;
        }
        g.nextStratum(); // the bar floats above the grid
        int y = bar[1];

        Ui.shadow(g, bar[0], y + 3, bar[2], SEL_BAR_H, 14, 14, Theme.fade(0x88000000, f));
        Ui.rect(g, bar[0], y, bar[2], SEL_BAR_H, 14, Theme.fade(Theme.POPUP, f));
        Ui.border(g, bar[0], y, bar[2], SEL_BAR_H, 14, Theme.fade(Theme.withAlpha(Theme.ACCENT, 170), f));

        Ui.text(g, font, Theme.bold(countLabel(selection.size()) + " selected"),
                bar[0] + 11, y + 10, Theme.fade(Theme.TEXT, f));

        List<BarAction> actions = barActions();
        List<int[]> rects = barButtonRects(bar);
        int by = y + 4;
        for (int i = 0; i < rects.size(); i++) {
            int[] r = rects.get(i);
            boolean hot = Ui.inside(mouseX, mouseY, r[0], by, r[1], SEL_BTN_H);
            boolean danger = i < actions.size() && actions.get(i).danger();
            if (hot) {
                Ui.rect(g, r[0], by, r[1], SEL_BTN_H, 10, Theme.fade(danger ? Theme.withAlpha(Theme.DANGER, 64) : Theme.HOVER_TINT, f));
                Ui.pointer(g);
            }
            // A danger chip turns red only while hovered.
            int fg = danger && hot ? Theme.DANGER_HOVER : Theme.TEXT;
            if (i < actions.size()) {
                BarAction a = actions.get(i);
                Ui.icon(g, a.icon(), r[0] + 6, by + 5, 10, Theme.fade(a.icon() == Icon.STAR_FILLED ? 0xFFFFC53D : fg, f));
                Ui.text(g, font, Theme.bold(a.label()), r[0] + 20, by + 6, Theme.fade(fg, f));
                if (hot) {
                    Ui.tooltip(a.tip());
                }
            } else {
                Ui.icon(g, Icon.CLOSE, r[0] + 6, by + 6, 8, Theme.fade(hot ? Theme.TEXT : Theme.TEXT_DIM, f));
                if (hot) {
                    Ui.tooltip("Clear selection  (Esc)");
                }
            }
        }
    }

    /** True when the point is on the card's selection ring. */
    private boolean overCheck(int index, double mx, double my) {
        return Ui.inside(mx, my, cardX(index) + 6, cardY(index) + 6, 14, 14);
    }

    /** {@link #allFiles} through the active filter and sort. */
    private List<File> sortedAndFiltered() {
        List<File> list = new java.util.ArrayList<>();
        for (File file : allFiles) {
            File panorama = panoramaOf(file);
            boolean keep = switch (filter) {
                case ALL -> true;
                case FAVORITES -> Favorites.isFavorite(panorama != null ? panorama : file);
                // Edited means a screenshot that still has its kept original; a panorama never
                // counts.
                case EDITED -> panorama == null && ScreenshotFiles.hasOriginal(file);
                case SCREENSHOTS -> panorama == null;
                case PANORAMAS -> panorama != null;
            };
            if (keep) {
                list.add(file);
            }
        }
        // List.sort is stable, so items that tie on time, size or name keep the newest-first order
        // of allFiles.
        list.sort(switch (sort) {
            case NEWEST -> Comparator.<File>comparingLong(File::lastModified).reversed();
            case OLDEST -> Comparator.<File>comparingLong(File::lastModified);
            case LARGEST -> Comparator.<File>comparingLong(this::sizeOf).reversed();
            case SMALLEST -> Comparator.<File>comparingLong(this::sizeOf);
            // The name sort compares the shown name, lowercased in the root locale.
            case NAME -> Comparator.<File, String>comparing(f -> displayName(f).toLowerCase(java.util.Locale.ROOT));
        });
        return list;
    }

    /** File bytes, or a panorama folder's files combined. */
    private long sizeOf(File file) {
        File panorama = panoramaOf(file);
        if (panorama == null) {
            return file.length();
        }
        // Only the folder's direct entries are summed.
        long total = 0;
        File[] parts = panorama.listFiles();
        if (parts != null) {
            for (File part : parts) {
                total += part.length();
            }
        }
        return total;
    }

    private void openSortMenu() {
        ContextMenu m = new ContextMenu(font).label("SORT");
        for (Sort s : Sort.values()) {
            m.check(s.label, sort == s, () -> {
                sort = s;
                // applySearch re-runs filter, sort and query together.
                applySearch();
            });
        }
        m.separator().label("SHOW");
        for (Filter fl : Filter.values()) {
            m.check(fl.label, filter == fl, () -> {
                filter = fl;
                applySearch();
            });
        }
        // The menu opens 70 px left of the sort button and 2 px below its 22 px height.
        menu = m.at(sortButton.getX() - 70, sortButton.getY() + 24);
    }

    /** Recomputes the visible order from the query against the selected filter and sort order. */
    private void applySearch() {
        // Every word of the query must appear somewhere in the name plus the indexed capture text,
        // in any order. Example: "nether base" matches an item named "base nether 2".
        String q = searchQuery.trim().toLowerCase(java.util.Locale.ROOT);
        List<File> base = sortedAndFiltered();
        if (q.isEmpty()) {
            files = base;
        } else {
            List<File> matches = new java.util.ArrayList<>();
            for (File file : base) {
                String haystack = displayName(file).toLowerCase(java.util.Locale.ROOT)
                        + " " + searchIndex.getOrDefault(file, "");
                boolean all = true;
                for (String word : q.split("\\s+")) {
                    if (!haystack.contains(word)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    matches.add(file);
                }
            }
            files = matches;
            // This sits on the non-empty branch, so the first real query is what starts the index.
            startSearchIndex();
        }
        // results moved: whatever was selected may not be on screen any more
        selection.retainAll(files);
        // The anchor is an index into the old order, so it cannot carry over. The scroll also goes
        // back to the top on every re-run: query, filter, sort, rename and index completion.
        selectionAnchor = -1;
        scrollTarget = 0;
    }

    /**
     * Reads every capture sidecar once, in the background, building each
     * item's searchable blob. Started by the first non-empty query, so a
     * gallery that never searches never reads them.
     */
    private void startSearchIndex() {
        // One indexing pass per screen; rename clears the flag so the next search reindexes.
        if (searchIndexStarted) {
            return;
        }
        searchIndexStarted = true;
        // The pass works on the listing as it stood when it started. Items added later get no
        // index text until the flag is cleared and a new search runs.
        List<File> snapshot = allFiles;
        // The map is written from a pool thread while render and input code read it. When the pass
        // ends, the search re-runs on the client thread so late matches appear.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            for (File file : snapshot) {
                File panorama = panoramaOf(file);
                java.util.Map<String, String> info = panorama != null
                        ? CaptureInfo.readJson(Panoramas.infoFile(panorama))
                        : CaptureInfo.read(file);
                // These words let a search for "panorama" or "360" find panoramas.
                StringBuilder text = new StringBuilder(panorama != null ? "panorama 360 " : "");
                if (info != null) {
                    CaptureInfo.displayRows(info).values().forEach(v -> text.append(v).append(' '));
                }
                searchIndex.put(file, text.toString().toLowerCase(java.util.Locale.ROOT));
            }
        }).thenRun(() -> minecraft.execute(this::applySearch));
    }

    private void setSearch(String query) {
        searchQuery = query;
        // Any edit ends select-all, so only the first edit after Ctrl+A replaces the whole query.
        searchSelectAll = false;
        applySearch();
    }

    /** The search field's keys: paste, backspace, ctrl+A, escape/enter. */
    private boolean searchKey(net.minecraft.client.input.KeyEvent event) {
        int key = event.key();

        // Esc works in two stages: the first press clears the text, the next one drops focus.
        if (event.isEscape()) {
            if (!searchQuery.isEmpty()) {
                setSearch("");
            } else {
                searchFocused = false;
            }
        } else if (event.isConfirmation()) {
            searchFocused = false;
        } else if (event.isSelectAll()) {
            searchSelectAll = true;
        } else if (event.isPaste()) {
            // Line breaks are stripped so a pasted block stays on one line.
            String clip = minecraft.keyboardHandler.getClipboard().replaceAll("[\\r\\n]", "");
            setSearch(searchSelectAll ? clip : searchQuery + clip);
        } else if (key == 42) { // backspace
            if (searchSelectAll) {
                setSearch("");
            } else if (!searchQuery.isEmpty()) {
                setSearch(searchQuery.substring(0, searchQuery.length() - 1));
            }
        }

        return true; // swallow everything while the field holds focus
    }

    /** Text input is wanted by the rename dialog, or by the focused search field when no modal is open. */
    private boolean wantsTextInput() {
        // The search field yields while a confirm or export dialog is open, even if it kept its
        // focus flag.
        return renameModal != null || (searchFocused && modal == null && exportModal == null);
    }

    /** Switches edit-text mode on or off when {@link #wantsTextInput} changes. */
    private void updateTextInput() {
        boolean wanted = wantsTextInput();
        // This runs every frame, so start and stop are sent only when the wanted state changes.
        if (wanted == textInputOn) {
            return;
        }
        textInputOn = wanted;
        if (wanted) {
            minecraft.textInputManager().startTextInput(this);
        } else {
            minecraft.textInputManager().stopTextInput(this);
        }
    }

    @Override
    public boolean isInputCaptured() {
        return wantsTextInput() || super.isInputCaptured();
    }

    /** Leaving with edit-text mode on would strand it on a dead screen. */
    @Override
    public void removed() {
        if (textInputOn) {
            textInputOn = false;
            minecraft.textInputManager().stopTextInput(this);
        }

        super.removed();
    }

    /** Typed characters go to the rename dialog, or to the focused search field. */
    @Override
    public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
        if (renameModal != null) {
            return renameModal.charTyped(event);
        }
        // This is the same condition as the search half of wantsTextInput.
        if (searchFocused && modal == null && exportModal == null) {
            int cp = event.codepoint();
            if (cp >= 32 && cp != 127) { // characters only, never control codes
                setSearch(searchSelectAll ? event.codepointAsString() : searchQuery + event.codepointAsString());
            }

            return true;
        }
        return super.charTyped(event);
    }

    // ── rename ───────────────────────────────────────────────────────────────

    /** Opens the rename field for an item: just the base name, the extension held fixed. */
    private void askRename(File file) {
        File panorama = panoramaOf(file);
        File target = panorama != null ? panorama : file;
        String current = displayName(file);
        String suffix = panorama != null ? "" : ".png";
        renameModal = new RenameModal(
                font,
                current,
                suffix,
                name -> validateName(target, name, suffix),
                name -> {
                    renameModal = null;
                    rename(file, name);
                },
                () -> renameModal = null
        );
        updateTextInput();
    }

    /** Reject a name that's empty, starts with a dot, carries a reserved character, or would clobber another item. */
    private @Nullable String validateName(File target, String name, String suffix) {
        if (name.isEmpty()) {
            return "Name can't be empty";
        }
        // This also rules out "." and ".." as names.
        if (name.startsWith(".")) {
            return "Name can't start with a dot";
        }
        for (char c : name.toCharArray()) {
            // Anything below 0x20 covers tab, newline and the other control characters.
            if (INVALID_CHARS.indexOf(c) >= 0 || c < 0x20) {
                return "Can't contain " + (c < 0x20 ? "control characters" : "\"" + c + "\"");
            }
        }
        File candidate = new File(target.getParentFile(), name + suffix);
        // The case-insensitive path compare lets a pure case change through, such as "Shot" to
        // "shot", even where exists() finds the old file on a case-insensitive filesystem.
        if (candidate.exists() && !candidate.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath())) {
            return "Something with that name already exists";
        }
        return null;
    }

    /** Renames the item on disk and carries its favourite, sidecars and title-screen flag along. */
    private void rename(File file, String name) {
        File panorama = panoramaOf(file);
        try {
            if (panorama != null) {
                // The flag is read before the move. Afterwards the old folder is gone, and the
                // flag is pointed at the renamed one.
                boolean active = Panoramas.isActive(panorama);
                File renamed = new File(panorama.getParentFile(), name);
                Files.move(panorama.toPath(), renamed.toPath()); // the preview path follows the folder name
                Favorites.moved(panorama, renamed);
                // The texture was cached under the old preview path, which no longer exists after
                // the move.
                TextureCache.invalidate(file);
                if (active) {
                    Panoramas.setActive(renamed);
                }
            } else {
                File renamed = new File(file.getParentFile(), name + ".png");
                ScreenshotWatcher.ignore(renamed); // not a fresh shot, just a rename
                Files.move(file.toPath(), renamed.toPath());
                Favorites.moved(file, renamed);
                ScreenshotFiles.moveSidecars(file, renamed);
                TextureCache.invalidate(file);
                if (file.equals(infoFile)) {
                    openInfo(renamed); // refresh what the info panel shows
                }
            }
            flash("Renamed to " + name);
        } catch (IOException e) {
            ScreenShotingOverhaul.LOGGER.warn("Failed to rename {}", file, e);
            flash("Couldn't rename that");
        }
        if (panorama != null && infoFile != null && panoramaOf(infoFile) != null
                && infoFile.equals(file)) {
            infoFile = null; // the panel pointed at the old path
        }
        hoverAnims.remove(file); // old path, dead animation slot
        searchIndex.remove(file);
        searchIndexStarted = false; // rebuilt on the next search
        // The listing reloads whether or not the rename succeeded, so the grid follows the disk
        // either way.
        allFiles = listItems();
        applySearch();
    }

    /**
     * There is one message at a time: a new one replaces the old and restarts the timer.
     */
    private void flash(String text) {
        flashText = text;
        flashAt = System.currentTimeMillis();
    }

    // ── input ────────────────────────────────────────────────────────────────

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        // The order sets precedence: rename dialog, export dialog, confirm dialog, open menu,
        // focused search, then the gallery shortcuts. Each owner returns its own result, so
        // nothing underneath sees the key.
        if (renameModal != null) {
            return renameModal.keyPressed(event);
        }

        if (exportModal != null) {
            return exportModal.keyPressed(event);
        }

        if (modal != null) {
            return modal.keyPressed(event);
        }

        if (menu != null && event.isEscape()) {
            menu = null;
            return true;
        }

        // the field owns the keyboard while focused — Esc clears, then unfocuses
        if (searchFocused) {
            return searchKey(event);
        }

        // Ctrl/Cmd+F or a bare slash focuses the search field
        boolean mod = (event.modifiers() & 0xcc0) != 0; // ctrl or cmd
        int key = event.key();

        if ((mod && key == 9) || key == 56) { // F, slash
            searchFocused = true;
            updateTextInput();
            return true;
        }

        if (mod && key == 4 && !files.isEmpty()) { // A
            selectAll();
            return true;
        }

        // Delete and backspace act only on a selection. With nothing selected, the key goes on to
        // the screen as usual.
        if (!selection.isEmpty()) {
            if (event.isEscape()) {
                clearSelection();
                return true;
            }

            if (key == 76 || key == 42) { // delete, backspace
                askDeleteSelection();
                return true;
            }
        }

        if (event.isEscape() && !searchQuery.isEmpty()) {
            // an unfocused field holding a query: Esc clears it before leaving
            setSearch("");
            return true;
        }

        // With nothing left to cancel, Esc reaches the screen and closes the gallery through
        // onClose.
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (renameModal != null) {
            return renameModal.mouseClicked(event.x(), event.y());
        }

        // Any click closes the menu. A click that misses it falls through and is handled as a
        // normal click below.
        if (menu != null) {
            ContextMenu open = menu;
            menu = null;
            if (open.mouseClicked(event.x(), event.y())) {
                return true;
            }
        }

        // right click: the batch menu on a multi-selection, otherwise the card's own menu
        if (event.button() == 3 && modal == null && exportModal == null) {
            // Right-clicking a card that belongs to a multi-selection opens a batch menu built
            // from the same actions as the bar. Any other card opens its own menu, even when other
            // cards are selected.
            int hit = indexAt(event.x(), event.y());
            if (hit >= 0 && selection.size() > 1 && selection.contains(files.get(hit))) {
                ContextMenu m = new ContextMenu(font).label(countLabel(selection.size()).toUpperCase(java.util.Locale.ROOT));
                for (BarAction a : barActions()) {
                    if (a.danger()) {
                        m.separator().danger(a.icon(), a.label() + "…", a.action());
                    } else {
                        m.item(a.icon(), a.label(), a.action());
                    }
                }
                menu = m.at((int) event.x(), (int) event.y());
                return true;
            }
            if (hit >= 0) {
                openCardMenu(files.get(hit), (int) event.x(), (int) event.y());
                return true;
            }
        }

        // This runs before the dialogs take the click. While no dialog is open, a click anywhere
        // else drops search focus.
        boolean onSearch = Ui.inside(event.x(), event.y(), searchX, winY + (HEADER - SEARCH_H) / 2, searchW, SEARCH_H);
        if (modal == null && exportModal == null) {
            searchFocused = onSearch && searchW > 0; // a too-narrow window hides the field
            if (searchFocused) {
                updateTextInput();
                // The rightmost 16 px of the field is the clear cross, which is drawn while the
                // field holds text.
                if (!searchQuery.isEmpty() && event.x() > searchX + searchW - TRASH) {
                    setSearch("");
                }

                return true;
            }
        }

        // An open dialog takes every click.
        if (exportModal != null) {
            return exportModal.mouseClicked(event.x(), event.y());
        }

        if (modal != null) {
            return modal.mouseClicked(event.x(), event.y());
        }

        // Header buttons get the click before the grid and before the click-outside-closes check.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        if (event.button() != 1) {
            return false;
        }

        double mx = event.x();
        double my = event.y();

        if (!Ui.inside(mx, my, winX, winY, winW, winH)) {
            onClose(); // click outside the window closes it
            return true;
        }

        // The header band starts a window drag. The stored offset keeps the grab point under the
        // cursor while dragging.
        if (my < winY + HEADER) {
            draggingWindow = true;
            dragOffsetX = mx - winX;
            dragOffsetY = my - winY;
            return true;
        }

        // This is checked before the selection bar and the grid, because the panel lies over the
        // right-hand cards.
        if (infoFile != null && overInfoPanel(mx, my)) {
            infoPanelClicked(mx, my);
            return true;
        }

        // the floating selection bar sits above the grid — its buttons must not
        // fall through to a card underneath
        if (selectionBarClicked(mx, my)) {
            return true;
        }

        // Shift extends a range; ctrl, an existing selection or a click on the
        // card's ring toggles the card's selection.
        int hit = indexAt(mx, my);
        if (hit >= 0) {
            boolean ctrl = (event.modifiers() & 0xcc0) != 0; // ctrl or cmd
            if (event.hasShiftDown()) {
                selectRange(hit);
                return true;
            }
            // Once anything is selected, a plain click on a card toggles it and returns. Only a
            // click with an empty selection gets past this point to the hover discs below, the
            // same condition under which the render pass draws them.
            if (ctrl || !selection.isEmpty() || overCheck(hit, mx, my)) {
                toggleSelected(hit);
                return true;
            }
        } else if (!selection.isEmpty() && my > contentY()) {
            // an empty click in the grid drops the selection
            clearSelection();
            return true;
        }

        // The title slot's position is computed for every card, but only panoramas draw that disc.
        // The panorama check stops a click on that spot of a screenshot card from acting.
        if (hit >= 0 && panoramaOf(files.get(hit)) != null && overTitleButton(hit, mx, my)) {
            usePanorama(panoramaOf(files.get(hit)));
            return true;
        }
        if (hit >= 0 && overStar(hit, mx, my)) {
            toggleFavorite(files.get(hit));
            return true;
        }
        if (hit >= 0 && overRename(hit, mx, my)) {
            askRename(files.get(hit));
            return true;
        }

        if (hit >= 0 && overDownload(hit, mx, my)) {
            openExport(files.get(hit));
            return true;
        }

        if (hit >= 0 && overCopy(hit, mx, my)) {
            copyImage(files.get(hit));
            return true;
        }

        if (hit >= 0 && overInfo(hit, mx, my)) {
            File file = files.get(hit);
            if (file.equals(infoFile)) {
                infoFile = null; // already open → collapse, the info button is a toggle
            } else {
                openInfo(file);
            }
            return true;
        }

        if (hit >= 0 && overTrash(hit, mx, my)) {
            askDelete(files.get(hit));
            return true;
        }

        if (hit >= 0) {
            if (overEditPill(hit, mx, my)) {
                openEditor(files.get(hit));
            } else {
                minecraft.gui.setScreen(new ScreenshotViewerScreen(files, hit, this));
            }
        }

        // a click anywhere inside the window never leaks through to the screen
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (exportModal != null) {
            return exportModal.mouseDragged(event.x(), event.y()); // slider drags
        }

        if (draggingWindow) {
            winX = (int) Math.round(event.x() - dragOffsetX);
            winY = (int) Math.round(event.y() - dragOffsetY);
            // The position is clamped first, then the header buttons follow to the new spot.
            clampWindow();
            positionButtons();
            return true;
        }

        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (exportModal != null) {
            exportModal.mouseReleased(); // end slider drags
            return true;
        }

        draggingWindow = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Open dialogs swallow the wheel so the grid doesn't scroll behind them.
        if (modal != null || exportModal != null || renameModal != null) {
            return true;
        }

        if (infoFile != null && overInfoPanel(mouseX, mouseY)) {
            // The furthest scroll is the content height, less the panel height, plus 24 px of
            // slack.
            infoScroll = Mth.clamp(infoScroll - scrollY * 24.0, 0, Math.max(0, infoContentH - infoPanelH() + 24));
            return true;
        }

        // Each wheel step moves the target 36 px, and scrollAnim eases toward it.
        scrollTarget = Mth.clamp(scrollTarget - scrollY * 36.0, 0, maxScroll);
        return true;
    }

    /** Without a world behind it, the vanilla background is drawn first; a dimming gradient goes on top. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // In a world the game stays visible behind the screen, and only the gradient dims it.
        if (minecraft.level == null) {
            super.extractBackground(g, mouseX, mouseY, partialTick);
        }
        float f = appear.value();
        g.fillGradient(0, 0, width, height, Theme.fade(0x55000000, f), Theme.fade(0x99000000, f));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Theme.sync();
        // The reset button is disabled while the vanilla panorama is already in use.
        resetPanoramaButton.active = Panoramas.active() != null;

        // The appear value eases toward 1 and fades every layer in with the screen.
        float f = appear.to(1f, 14f);

        // Ceiling division: 23 files in 5 columns make 5 rows.
        int rows = (files.size() + columns() - 1) / columns();
        // Example: 24 + 5 × 96 + 4 × 10 = 544 against a 401 px content area (440 − 39), giving a
        // maxScroll of 143.
        int contentHeight = PAD * 2 + rows * cardH() + Math.max(0, rows - 1) * GAP;
        maxScroll = Math.max(0, contentHeight - contentH());
        // This is clamped every frame because the list can shrink below the current scroll.
        scrollTarget = Mth.clamp(scrollTarget, 0, maxScroll);
        scrollAnim.to((float) scrollTarget, 16f);

        // Window
        int x = winX, y = winY, w = winW, h = winH;
        Ui.shadow(g, x, y + 4, w, h, 10, 22, Theme.fade(0x99000000, f));
        Ui.rect(g, x, y, w, h, 10, Theme.fade(Theme.GLASS, f));
        Ui.border(g, x, y, w, h, 10, Theme.fade(Theme.BORDER, f));

        // Header tile
        final int badge = 22;
        int badgeY = y + (HEADER - badge) / 2;
        Ui.rect(g, x + 10, badgeY, badge, badge, 4, Theme.fade(Theme.withAlpha(Theme.ACCENT, 51), f));
        Ui.icon(g, Icon.IMAGE, x + 10 + 5, badgeY + 5, 12, Theme.fade(Theme.ACCENT_HOVER, f));

        // Header
        Component title = Theme.title("Screenshots");
        int titleX = x + 10 + badge + 8;
        Ui.text(g, font, title, titleX, y + 14, Theme.fade(Theme.TEXT, f));

        String count = searchQuery.isBlank()
                ? String.valueOf(allFiles.size())
                : files.size() + " / " + allFiles.size();
        Component countText = Theme.bold(count);
        int chipW = font.width(countText) + 10;
        int chipX = titleX + font.width(title) + 7;
        int chipY = y + 12;
        Ui.rect(g, chipX, chipY, chipW, 13, 6, Theme.fade(Theme.CHIP, f));
        Ui.text(g, font, countText, chipX + 5, chipY + 3, Theme.fade(Theme.TEXT_DIM, f));

        // Search box — fills the header between the count chip and the toolbar, up to 200 wide
        int searchRight = sortButton.getX() - 8;
        int searchLeft = chipX + chipW + 12;
        // The field is at most 200 px and is laid out from the right, so it hugs the toolbar.
        // Below 70 px it is hidden, and a width of 0 leaves its hit test empty.
        searchW = Math.min(200, searchRight - searchLeft);
        if (searchW < 70) {
            searchW = 0; // too narrow to be useful — the window is tiny
        } else {
            searchX = searchRight - searchW;
            int sy = y + (HEADER - SEARCH_H) / 2;
            boolean hoverSearch = Ui.inside(mouseX, mouseY, searchX, sy, searchW, SEARCH_H);
            Ui.rect(g, searchX, sy, searchW, SEARCH_H, 10, Theme.fade(!hoverSearch && !searchFocused ? Theme.COMPONENT : Theme.COMPONENT_HOVER, f));
            Ui.border(g, searchX, sy, searchW, SEARCH_H, 10, Theme.fade(searchFocused ? Theme.ACCENT : Theme.BORDER, f));
            Ui.icon(g, Icon.SEARCH, searchX + 7, sy + 5, 10, Theme.fade(Theme.TEXT_DIM, f));
            int tx = searchX + 21;
            int ty = sy + 6;
            int maxW = searchW - 21 - 18; // 18 reserves the clear button when filled
            if (searchQuery.isEmpty()) {
                String hint = searchFocused ? "Name, world, biome…" : "Search  (Ctrl+F)";
                Ui.text(g, font, Theme.text(Ui.ellipsize(font, hint, maxW, Theme::text)), tx, ty, Theme.fade(Theme.TEXT_DIM, f));
            } else {
                String shown = searchQuery;
                // Leading characters are dropped until the text fits, so the end of the query
                // stays visible.
                while (shown.length() > 1 && font.width(Theme.text(shown)) > maxW) {
                    shown = shown.substring(1); // show the tail, where the cursor is
                }

                if (searchSelectAll) { // ctrl+A: selection highlight behind the text
                    Ui.rect(g, tx - 1, ty - 2, font.width(Theme.text(shown)) + 2, 12, 2, Theme.fade(Theme.withAlpha(Theme.ACCENT, 102), f));
                }

                Ui.text(g, font, Theme.text(shown), tx, ty, Theme.fade(Theme.TEXT, f));
                tx += font.width(Theme.text(shown)) + 1; // cursor goes right after it

                boolean hoverClear = Ui.inside(mouseX, mouseY, searchX + searchW - TRASH, sy, TRASH, SEARCH_H);
                Ui.icon(g, Icon.CLOSE, searchX + searchW - 14, sy + 6, 8, Theme.fade(hoverClear ? Theme.TEXT : Theme.TEXT_DIM, f));
                if (hoverClear) {
                    Ui.pointer(g);
                }
            }

            // The caret blinks on a 530 ms half-period and is hidden while the whole query is
            // selected.
            if (searchFocused && !searchSelectAll && System.currentTimeMillis() / 530 % 2 == 0) {
                g.fill(tx, ty - 1, tx + 1, ty + 9, Theme.fade(Theme.ACCENT_HOVER, f));
            }

            // I-beam over the text box
            if (hoverSearch) {
                g.requestCursor(CursorTypes.IBEAM);
            }
        }

        // The rest of the header is the window's drag handle
        if (Ui.inside(mouseX, mouseY, x, y, w, HEADER)
                && !Ui.inside(mouseX, mouseY, searchX, y, searchW, HEADER)
                && !folderButton.isMouseOver(mouseX, mouseY)
                && !resetPanoramaButton.isMouseOver(mouseX, mouseY)
                && !sortButton.isMouseOver(mouseX, mouseY)
                && !closeButton.isMouseOver(mouseX, mouseY)) {
            g.requestCursor(draggingWindow ? CursorTypes.RESIZE_ALL : CursorTypes.ARROW);
        }

        Ui.hline(g, x, y + HEADER, w, Theme.fade(Theme.BORDER, f));

        // Content
        int hovered = indexAt(mouseX, mouseY);
        g.enableScissor(x + 1, contentY(), x + w - 1, y + h - 2);
        if (files.isEmpty() && !allFiles.isEmpty()) {
            // The filter matched nothing but screenshots exist — don't paint a false
            // "No screenshots yet" over a non-empty library.
            int cx = winX + winW / 2;
            int cy = contentY() + contentH() / 2;
            Ui.icon(g, Icon.SEARCH, cx - 9, cy - 26, 18, Theme.fade(Theme.TEXT_DIM, f));
            Ui.centeredText(g, font, Theme.bold(searchQuery.isBlank() ? "No matches" : "No matches for \"" + searchQuery.trim() + "\""), cx, cy, Theme.fade(Theme.TEXT, f));
            Ui.centeredText(g, font, Theme.text("Searches names and capture info (world, server, biome…)"), cx, cy + 13, Theme.fade(Theme.TEXT_DIM, f));
        } else if (files.isEmpty()) {
            renderEmpty(g, f);
        }

        for (int i = 0; i < files.size(); i++) {
            int cy = cardY(i);
            // Cards wholly above the content area or below the window are skipped; the scissor
            // clips the ones partly in view.
            if (cy + cardH() < contentY() || cy > y + h) {
                continue;
            }
            renderCard(g, files.get(i), cardX(i), cy, i == hovered, f);

            // Hover discs are drawn only when nothing is selected and no dialog is open.
            if (i == hovered && selection.isEmpty() && modal == null && exportModal == null && renameModal == null) {
                if (panoramaOf(files.get(i)) != null) {
                    int[] tb = titleButton(i);
                    boolean titleHot = overTitleButton(i, mouseX, mouseY);
                    Ui.circle(g, tb[0] + 8, tb[1] + 8, 8, titleHot ? Theme.ACCENT : 0xCC11171C);
                    Ui.icon(g, Icon.IMAGE, tb[0] + 4, tb[1] + 4, 8, 0xFFFFFFFF);
                    if (titleHot) {
                        Ui.tooltip("Set as title screen");
                    }
                }

                int[] sb = starButton(i);
                boolean starHot = overStar(i, mouseX, mouseY);
                File cardFile = files.get(i);
                File cardPano = panoramaOf(cardFile);
                boolean fav = Favorites.isFavorite(cardPano != null ? cardPano : cardFile);
                Ui.circle(g, sb[0] + 8, sb[1] + 8, 8, starHot ? Theme.ACCENT : 0xCC11171C);
                Ui.icon(g, fav ? Icon.STAR_FILLED : Icon.STAR, sb[0] + 4, sb[1] + 4, 8, fav ? 0xFFFFC53D : 0xFFFFFFFF);
                if (starHot) {
                    Ui.tooltip(fav ? "Remove from favourites" : "Add to favourites");
                }

                int[] rb = renameButton(i);
                boolean renameHot = overRename(i, mouseX, mouseY);
                Ui.circle(g, rb[0] + 8, rb[1] + 8, 8, renameHot ? Theme.ACCENT : 0xCC11171C);
                Ui.icon(g, Icon.TEXT, rb[0] + 4, rb[1] + 4, 8, 0xFFFFFFFF);
                if (renameHot) {
                    Ui.tooltip("Rename");
                }

                int[] db = downloadButton(i);
                boolean downloadHot = overDownload(i, mouseX, mouseY);
                Ui.circle(g, db[0] + 8, db[1] + 8, 8, downloadHot ? Theme.ACCENT : 0xCC11171C);
                Ui.icon(g, Icon.SAVE, db[0] + 4, db[1] + 4, 8, 0xFFFFFFFF);
                if (downloadHot) {
                    Ui.tooltip("Download as PNG / JPG…");
                }

                int[] cb = copyButton(i);
                boolean copyHot = overCopy(i, mouseX, mouseY);
                Ui.circle(g, cb[0] + 8, cb[1] + 8, 8, copyHot ? Theme.ACCENT : 0xCC11171C);
                Ui.icon(g, Icon.COPY, cb[0] + 4, cb[1] + 4, 8, 0xFFFFFFFF);
                if (copyHot) {
                    Ui.tooltip(panoramaOf(files.get(i)) != null ? "Copy preview strip" : "Copy to clipboard");
                }

                int[] ib = infoButton(i);
                boolean infoHot = overInfo(i, mouseX, mouseY);
                Ui.circle(g, ib[0] + 8, ib[1] + 8, 8, infoHot ? Theme.ACCENT : 0xCC11171C);
                Ui.icon(g, Icon.INFO, ib[0] + 4, ib[1] + 4, 8, 0xFFFFFFFF);
                if (infoHot) {
                    Ui.tooltip("Info");
                }

                int[] b = trashButton(i);
                boolean hot = overTrash(i, mouseX, mouseY);
                Ui.circle(g, b[0] + 8, b[1] + 8, 8, hot ? Theme.DANGER : 0xCC11171C);
                Ui.icon(g, Icon.TRASH, b[0] + 4, b[1] + 4, 8, 0xFFFFFFFF);
                if (hot) {
                    Ui.tooltip("Delete");
                }
            }
        }

        g.disableScissor();

        if (maxScroll > 0) {
            int trackH = contentH() - PAD;
            // The thumb is proportional to the visible share, with a minimum of 24 px. Example: a
            // 389 px track (401 − 12) gets a thumb of round(389 × 401 / 544) = 287 px, leaving 102
            // px of travel.
            int thumbH = Math.max(24, Math.round(trackH * ((float) contentH() / (contentH() + maxScroll))));
            int thumbY = contentY() + PAD / 2 + Math.round((trackH - thumbH) * (scrollAnim.value() / maxScroll));
            Ui.rect(g, x + w - 6, thumbY, 3, thumbH, 2, Theme.fade(Theme.SCROLLBAR, f));
        }

        if (hovered >= 0) {
            Ui.pointer(g);
        }

        // The info panel slides in over the content's right edge and stays open
        // across scrolling and across hovering other cards.
        renderInfoPanel(g, mouseX, mouseY, f);

        // Floating bulk-action bar for the selection, hidden while a modal is open
        if (modal == null && exportModal == null && renameModal == null) {
            renderSelectionBar(g, mouseX, mouseY, f);
        }

        super.extractRenderState(g, mouseX, mouseY, partialTick);

        renderFlash(g);

        updateTextInput(); // modals may have opened/closed since last frame

        // Menu and modals above everything.
        if (menu != null && modal == null && exportModal == null && renameModal == null) {
            // A menu or dialog clears tooltips queued earlier this frame so they don't show
            // through it. The queue is flushed only when no dialog is open.
            Ui.clearTooltip();
            menu.render(g, mouseX, mouseY);
        }

        if (renameModal != null) {
            Ui.clearTooltip();
            renameModal.render(g, mouseX, mouseY);
        } else if (exportModal != null) {
            Ui.clearTooltip();
            exportModal.render(g, mouseX, mouseY);
        } else if (modal != null) {
            Ui.clearTooltip();
            modal.render(g, mouseX, mouseY);
        } else {
            Ui.flushTooltip(g, font, mouseX, mouseY);
        }
    }

    // ── Info panel ───────────────────────────────────────────────────────────

    private int infoPanelX() {
        return winX + winW - PAD / 2 - Math.round(INFO_W * Anim.easeOut(infoAnim.value()));
    }

    private int infoPanelY() {
        return contentY() + PAD / 2;
    }

    private int infoPanelH() {
        return contentH() - PAD;
    }

    private boolean overInfoPanel(double mx, double my) {
        return infoFile != null && Ui.inside(mx, my, infoPanelX(), infoPanelY(), INFO_W, infoPanelH());
    }

    private void openInfo(File file) {
        infoFile = file;
        infoScroll = 0;

        File panorama = panoramaOf(file);
        infoRaw = panorama != null ? CaptureInfo.readJson(Panoramas.infoFile(panorama)) : CaptureInfo.read(file);
        // Without capture info the capture section is empty, and the panel shows a note in its
        // place.
        infoCaptureRows = infoRaw != null ? CaptureInfo.displayRows(infoRaw) : new java.util.LinkedHashMap<>();

        java.util.Map<String, String> rows = new java.util.LinkedHashMap<>();
        long taken = file.lastModified();
        if (infoRaw != null && infoRaw.containsKey("captured")) {
            try {
                // The value is taken as epoch milliseconds. A value that doesn't parse leaves the
                // file's modification time in place.
                taken = Long.parseLong(infoRaw.get("captured")); // the recorded capture time wins over the file time
            } catch (NumberFormatException ignored) {
            }
        }

        // The date is formatted in the default locale and time zone.
        rows.put("Taken", new java.text.SimpleDateFormat("d MMM yyyy, HH:mm").format(new java.util.Date(taken)));
        if (panorama != null) {
            rows.put("Type", "360° panorama");

            TextureCache.Loaded face = TextureCache.load(Panoramas.face(panorama, 0));
            if (face != null) {
                // The face size comes from face 0 and is listed only once that texture loads.
                rows.put("Faces", "6 × " + face.width() + " px");
            }

            long size = 0;
            File[] parts = panorama.listFiles();
            if (parts != null) {
                for (File part : parts) {
                    size += part.length();
                }
            }

            rows.put("Size", formatSize(size));
        } else {
            TextureCache.Loaded loaded = TextureCache.load(file);
            if (loaded != null) {
                rows.put("Resolution", loaded.width() + " × " + loaded.height());
            }

            rows.put("Size", formatSize(file.length()));
            if (ScreenshotFiles.hasOriginal(file)) {
                rows.put("Edited", "Yes, original kept");
            }
        }

        infoFileRows = rows;
    }

    private boolean hasPosition() {
        return infoRaw != null && infoRaw.containsKey("x");
    }

    private String coordinates() {
        // This is called only after hasPosition, which checks for "x" alone.
        return infoRaw.get("x") + " " + infoRaw.get("y") + " " + infoRaw.get("z");
    }

    private int infoButtonsY() {
        // This leaves room for two 18 px buttons and the 4 px gap between them, ending 8 px above
        // the panel's bottom: 18 + 4 + 18 = 36 + 4.
        return infoPanelY() + infoPanelH() - 8 - 36 - 4;
    }

    private void infoPanelClicked(double mx, double my) {
        int px = infoPanelX();
        int py = infoPanelY();

        // This is the same box as the close cross drawn in renderInfoPanel.
        if (Ui.inside(mx, my, px + INFO_W - 8 - 14, py + 6, 16, 16)) {
            infoFile = null;
            return;
        }

        if (hasPosition()) {
            int by = infoButtonsY();
            if (Ui.inside(mx, my, px + 8, by, INFO_W - 8 * 2, 18)) {
                minecraft.keyboardHandler.setClipboard(coordinates());
                flash("Coordinates copied");
            } else if (Ui.inside(mx, my, px + 8, by + 18 + 4, INFO_W - 8 * 2, 18)) {
                // In /tp, "~" keeps the player's current rotation for a missing yaw or pitch.
                String yaw = infoRaw.getOrDefault("yaw", "~");
                String pitch = infoRaw.getOrDefault("pitch", "~");
                minecraft.keyboardHandler.setClipboard("/tp @s " + coordinates() + " " + yaw + " " + pitch);
                flash("/tp command copied");
            }
        }
    }

    private void renderInfoPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float f) {
        float t = infoAnim.to(infoFile != null ? 1f : 0f, 16f);
        File file = infoFile;
        // Nothing is drawn once infoFile is null, even while the slide-out value is still above
        // zero.
        if (t <= 0.01f || file == null) {
            return;
        }

        g.nextStratum();
        int px = infoPanelX(), py = infoPanelY(), ph = infoPanelH();

        // The panel slides in over the grid; scissor it so it can't paint past the window edge.
        g.enableScissor(winX + 1, contentY(), winX + winW - 1, winY + winH - 2);

        Ui.shadow(g, px, py + 3, INFO_W, ph, 7, 14, Theme.fade(0x80000000, f * t));
        Ui.rect(g, px, py, INFO_W, ph, 7, Theme.fade(Theme.POPUP, f));
        Ui.border(g, px, py, INFO_W, ph, 7, Theme.fade(Theme.BORDER, f));

        Ui.icon(g, Icon.INFO, px + 9, py + 9, 10, Theme.fade(Theme.ACCENT_HOVER, f));
        Ui.text(g, font, Theme.bold("Info"), px + 23, py + 10, Theme.fade(Theme.TEXT, f));

        boolean closeHover = Ui.inside(mouseX, mouseY, px + INFO_W - 8 - 14, py + 6, 16, 16);
        if (closeHover) {
            Ui.rect(g, px + INFO_W - 8 - 14, py + 6, 16, 16, 4, Theme.HOVER_TINT);
            Ui.pointer(g);
        }

        Ui.icon(g, Icon.CLOSE, px + INFO_W - 8 - 12, py + 8, 12, Theme.fade(closeHover ? Theme.TEXT : Theme.TEXT_DIM, f));
        Ui.hline(g, px, py + HEADER - 11, INFO_W, Theme.fade(Theme.BORDER, f));

        // Scrollable body between the header rule and the action buttons, so long
        // capture info never spills past the panel's bottom edge.
        int bodyTop = py + HEADER - 10;
        int bodyBottom = hasPosition() ? infoButtonsY() - 6 : py + ph - 6;
        // A nested scissor for the scrolling body. The first disableScissor below pops it, the
        // second pops the window scissor.
        g.enableScissor(px + 1, bodyTop, px + INFO_W - 1, bodyBottom);

        int x = px + 8, w = INFO_W - 8 * 2;
        int y = bodyTop + 8 - (int) Math.round(infoScroll);
        int startY = y;

        TextureCache.Loaded thumb = TextureCache.load(file);
        int thumbH = Math.round(w * 9f / 16f);
        if (thumb != null) {
            Ui.imageCover(g, thumb.id(), thumb.width(), thumb.height(), x, y, w, thumbH, 4, Theme.fade(0xFFFFFFFF, f));
        }

        if (panoramaOf(file) != null) {
            Ui.badge360(g, font, x + 4, y + 4, f);
        }

        y += thumbH + 7;
        Ui.text(g, font, Theme.bold(Ui.ellipsize(font, displayName(file), w, Theme::bold)), x, y, Theme.fade(Theme.TEXT, f));
        y += 16;

        y = infoSection(g, "FILE", infoFileRows, x, y, w, mouseX, mouseY, f);

        y += 6;
        if (infoCaptureRows.isEmpty()) {
            // No capture info saved — say so rather than rendering a bare heading.
            Ui.text(g, font, Theme.bold("CAPTURE"), x, y, Theme.fade(Theme.TEXT_DIM, f));
            y += INFO_ROW;

            for (net.minecraft.util.FormattedCharSequence line : font.split(Theme.text(
                    "No capture info was saved for this one (older screenshot, or saving is turned off)."), w)) {
                g.text(font, line, x, y, Theme.fade(Theme.TEXT_DIM, f), Theme.MINECRAFT && !Theme.LIGHT);
                y += 10;
            }
        } else {
            y = infoSection(g, "CAPTURE", infoCaptureRows, x, y, w, mouseX, mouseY, f);
        }

        // total drawn height (thumbnail + rows), so the scroll clamp knows how far it can go
        infoContentH = y - startY;
        g.disableScissor();

        if (hasPosition()) {
            int by = infoButtonsY();
            infoButton(g, Icon.COPY, "Copy coordinates", px + 8, by, INFO_W - 8 * 2, mouseX, mouseY, f);
            infoButton(g, Icon.ARROW, "Copy /tp command", px + 8, by + 18 + 4, INFO_W - 8 * 2, mouseX, mouseY, f);
        }

        g.disableScissor();
    }

    private int infoSection(GuiGraphicsExtractor g, String title, java.util.Map<String, String> rows,
                            int x, int y, int w, int mouseX, int mouseY, float f) {
        Ui.text(g, font, Theme.bold(title), x, y, Theme.fade(Theme.TEXT_DIM, f));
        y += INFO_ROW;
        // A fixed 58 px label column; values are cut to fit the remaining width.
        int labelW = 58;
        for (java.util.Map.Entry<String, String> row : rows.entrySet()) {
            Ui.text(g, font, Theme.text(row.getKey()), x, y, Theme.fade(Theme.TEXT_DIM, f));
            String value = Ui.ellipsize(font, row.getValue(), w - labelW, Theme::text);
            Ui.text(g, font, Theme.text(value), x + labelW, y, Theme.fade(Theme.TEXT, f));

            // a truncated value shows in full as a tooltip on hover
            if (!value.equals(row.getValue())
                    && Ui.inside(mouseX, mouseY, x + labelW, y - 1, w - labelW, 12)) {
                Ui.tooltip(row.getValue());
            }

            y += INFO_ROW;
        }

        return y;
    }

    private void infoButton(GuiGraphicsExtractor g, Icon icon, String label, int x, int y, int w, int mouseX, int mouseY, float f) {
        boolean hover = Ui.inside(mouseX, mouseY, x, y, w, 18);
        Ui.rect(g, x, y, w, 18, 4, Theme.fade(hover ? Theme.COMPONENT_HOVER : Theme.COMPONENT, f));
        Ui.border(g, x, y, w, 18, 4, Theme.fade(Theme.BORDER, f));

        Component text = Theme.bold(label);
        int cw = 14 + font.width(text);
        int cx = x + (w - cw) / 2;

        Ui.icon(g, icon, cx, y + 5, 9, Theme.fade(Theme.TEXT_DIM, f));
        Ui.text(g, font, text, cx + 14, y + 5, Theme.fade(Theme.TEXT, f));

        if (hover) {
            Ui.pointer(g);
        }
    }

    private void renderFlash(GuiGraphicsExtractor g) {
        if (flashText == null) {
            return;
        }
        long age = System.currentTimeMillis() - flashAt;
        if (age > 2200L) {
            flashText = null;
            return;
        }

        // The toast fades in over 200 ms, holds, then fades out from 1800 to 2200 ms. At 2000 ms
        // the alpha is 1 − 200 / 400 = 0.5.
        float a = Math.min(Anim.easeOut(age / 200f), age > 1800L ? 1f - (age - 1800L) / 400f : 1f);
        Component text = Theme.bold(flashText);
        int w = font.width(text) + 24;
        int x = winX + (winW - w) / 2;
        // It is lifted by 36 px (SEL_BAR_H + 8) while the selection bar shows, so the two don't
        // overlap.
        int y = winY + winH - 30 - (selection.isEmpty() ? 0 : SEL_BAR_H + 8);

        // A toast floats over every modal, so paint it in the top layer.
        g.nextStratum();
        Ui.panel(g, x, y, w, 20, 10, Theme.fade(Theme.POPUP, a));
        Ui.text(g, font, text, x + 12, y + 6, Theme.fade(Theme.TEXT, a));
    }

    private void renderEmpty(GuiGraphicsExtractor g, float f) {
        int cx = winX + winW / 2;
        int cy = contentY() + contentH() / 2;
        Ui.circle(g, cx, cy - 16, 18, Theme.fade(Theme.CHIP, f));
        Ui.icon(g, Icon.IMAGE, cx - 9, cy - 25, 18, Theme.fade(Theme.TEXT_DIM, f));
        Ui.centeredText(g, font, Theme.bold("No screenshots yet"), cx, cy + 10, Theme.fade(Theme.TEXT, f));
        Ui.centeredText(g, font, Theme.text("Press F2 in game to take one"), cx, cy + 23, Theme.fade(Theme.TEXT_DIM, f));
    }

    private void renderCard(GuiGraphicsExtractor g, File file, int x, int y, boolean hovered, float f) {
        int w = cardW();
        int h = cardH();
        // There is one animation per file, created on first draw. Its value drives the shadow,
        // fill and border together.
        float t = hoverAnims.computeIfAbsent(file, k -> new Anim(0f)).to(hovered ? 1f : 0f, 16f);

        Ui.shadow(g, x, y + 2, w, h, 7, 8, Theme.fade(0x55000000, f * (0.4f + 0.6f * t)));
        Ui.rect(g, x, y, w, h, 7, Theme.fade(Theme.mix(Theme.COMPONENT, Theme.COMPONENT_HOVER, t), f));
        Ui.border(g, x, y, w, h, 7, Theme.fade(Theme.mix(Theme.BORDER, Theme.withAlpha(Theme.ACCENT, 204), t), f));

        int tx = x + 4;
        int ty = y + 4;
        int tw = w - 8;
        int th = thumbH();
        TextureCache.Loaded loaded = TextureCache.load(file);
        if (loaded != null) {
            Ui.imageCover(g, loaded.id(), loaded.width(), loaded.height(), tx, ty, tw, th, 4, Theme.fade(0xFFFFFFFF, f));
        } else {
            Ui.rect(g, tx, ty, tw, th, 4, Theme.fade(Theme.CHIP, f));
        }

        File panorama = panoramaOf(file);
        boolean activePanorama = panorama != null && Panoramas.isActive(panorama);

        boolean selecting = !selection.isEmpty();
        boolean isSelected = selection.contains(file);
        if (isSelected) {
            // selected wash + ring
            Ui.rect(g, tx, ty, tw, th, 4, Theme.fade(Theme.withAlpha(Theme.ACCENT, 64), f));
            Ui.border(g, x - 1, y - 1, w + 2, h + 2, 8, Theme.fade(Theme.ACCENT, f));
            Ui.border(g, x, y, w, h, 7, Theme.fade(Theme.ACCENT, f));
        }

        // the thumbnail's top-left carries the selection tick; badges shift past
        // it while it's present so they never collide with it
        boolean showTick = selecting || t > 0.01f;
        // The 18 px shift moves the 360 and title-screen badges clear of the 14 px tick at the
        // thumbnail's top-left.
        int badgeShift = showTick ? 18 : 0;

        // favourite marker: bottom-right of the thumbnail, fading out while hovered
        if (Favorites.isFavorite(panorama != null ? panorama : file) && t < 0.99f) {
            Ui.circle(g, tx + tw - 10, ty + th - 10, 7, Theme.fade(0xCC11171C, f * (1f - t)));
            Ui.icon(g, Icon.STAR_FILLED, tx + tw - 15, ty + th - 15, 10, Theme.fade(0xFFFFC53D, f * (1f - t)));
        }

        if (panorama != null) {
            Ui.badge360(g, font, tx + 4 + badgeShift, ty + 4, f);

            if (activePanorama) {
                Component current = Theme.bold("Title screen");
                // The chip is placed after the 360 badge: that badge's text width, plus 10 px of
                // padding, plus a 3 px gap.
                int bx = tx + 4 + badgeShift + font.width(Theme.bold("360°")) + 10 + 3;
                Ui.rect(g, bx, ty + 4, font.width(current) + 18, 12, 6, Theme.fade(0xE646A758, f));
                Ui.icon(g, Icon.CHECK, bx + 4, ty + 6, 8, Theme.fade(0xFFFFFFFF, f));
                Ui.text(g, font, current, bx + 13, ty + 6, Theme.fade(0xFFFFFFFF, f));
            }
        }

        // One promoted action per card: a centred pill over the dimmed thumbnail.
        if (t > 0.01f && !selecting) {
            Ui.rect(g, tx, ty, tw, th, 4, Theme.fade(0x66000000, f * t));
            Component action = Theme.bold(panorama != null ? "Preview & filters" : "Edit");
            Icon actionIcon = panorama != null ? Icon.DRAG : Icon.PENCIL;
            int pillW = font.width(action) + 12 + 14;
            int pillX = tx + (tw - pillW) / 2;
            int pillY = ty + (th - 16) / 2;
            Ui.rect(g, pillX, pillY, pillW, 16, 8, Theme.fade(Theme.ACCENT, f * t));
            Ui.icon(g, actionIcon, pillX + 7, pillY + 4, 8, Theme.fade(Theme.TEXT_ON_ACCENT, f * t));
            Ui.text(g, font, action, pillX + 19, pillY + 4, Theme.fade(Theme.TEXT_ON_ACCENT, f * t));
        }

        // selection tick, top-left: hollow ring at rest, solid accent check when
        // the card is selected
        if (showTick) {
            float a = selecting ? f : f * t;
            int cx = tx + 9, cy = ty + 9;
            if (isSelected) {
                Ui.circle(g, cx, cy, 7, Theme.fade(Theme.ACCENT, a));
                Ui.icon(g, Icon.CHECK, cx - 4, cy - 4, 8, Theme.fade(Theme.TEXT_ON_ACCENT, a));
            } else {
                Ui.circle(g, cx, cy, 7, Theme.fade(0xAA11171C, a));
                Ui.border(g, cx - 7, cy - 7, 14, 14, 7, Theme.fade(0xDDFFFFFF, a));
            }
        }

        // While the name-row buttons show, the name and meta lines clip short of them.
        int reserve = (hovered && selection.isEmpty() && modal == null) ? nameRowButtons(file) * 18 + 2 : 0;
        String name = Ui.ellipsize(font, displayName(file), w - 14 - reserve, Theme::bold);
        Ui.text(g, font, Theme.bold(name), x + 7, ty + th + 6, Theme.fade(Theme.TEXT, f));

        String meta;
        if (panorama != null) {
            meta = activePanorama ? "360° panorama  ·  on title screen" : "360° panorama";
        } else {
            meta = formatSize(file.length());
            if (loaded != null) {
                meta = loaded.width() + " × " + loaded.height() + "  ·  " + meta;
            }
        }
        meta = Ui.ellipsize(font, meta, w - 14 - reserve, Theme::text);
        Ui.text(g, font, Theme.text(meta), x + 7, ty + th + 17, Theme.fade(Theme.TEXT_DIM, f));
    }

    private static String formatSize(long bytes) {
        // Binary units: 1,572,864 bytes shows as "1.5 MB". Below one MiB the size is whole KB
        // rounded down, at least 1, so 500 bytes shows "1 KB" and 3000 shows "2 KB". The root
        // locale keeps a dot as the decimal separator.
        if (bytes >= 1024L * 1024L) {
            return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
        }

        return Math.max(1, bytes / 1024L) + " KB";
    }
}
