package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.jspecify.annotations.Nullable;

/**
 * Dim overlay with a centred font list: a search field, a Bold toggle and one row per family. The first row is the
 * bundled font (a null family, shown as Poppins); the rest are the AWT families installed on the machine. A click
 * on a row or Enter (the first match) picks and closes; Bold picks at once and stays open; Escape or a click
 * outside closes.
 */
public final class FontPicker implements Modal {
    public record Choice(@Nullable String family, boolean bold) {
    }

    private static final String DEFAULT_NAME = "Poppins";
    private static final int WIDTH = 240;
    private static final int PAD = 14;
    private static final int FIELD_H = 22;
    private static final int ROW_H = 16;
    private static final int MAX_ROWS = 10;
    private static final int MAX_LENGTH = 60;
    /** Everything but the list: 14 + 18 + 22 + 8 + 14 = 76. */
    private static final int CHROME = PAD + 18 + FIELD_H + 8 + PAD;

    private final Font font;
    private final @Nullable String family;
    private final Consumer<Choice> onPick;
    private final Runnable onClose;
    private final Anim appear = new Anim(0f);
    /** The first picker to open loads {@link Families}, which starts the read; later ones share it. */
    private final CompletableFuture<List<String>> families = Families.ALL;
    private boolean bold;
    private String query = "";
    /** The rows for the query, cached until it changes; null means "not filtered yet". */
    private @Nullable List<@Nullable String> matches;
    private double scroll;
    /** The current family is scrolled into view once, on the first frame that has the list. */
    private boolean revealed;
    private int x, y, rows;

    public FontPicker(Font font, @Nullable String family, boolean bold, Consumer<Choice> onPick, Runnable onClose) {
        this.font = font;
        this.family = family;
        this.bold = bold;
        this.onPick = onPick;
        this.onClose = onClose;
    }

    /**
     * The installed families, read once on a background thread: the read takes a good part of a second, too long
     * for a frame.
     */
    private static final class Families {
        static final CompletableFuture<List<String>> ALL = CompletableFuture
                .supplyAsync(() -> List.of(
                        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()))
                .exceptionally(e -> {
                    // The bundled font stays available.
                    ScreenShotingOverhaul.LOGGER.warn("Couldn't list the installed fonts", e);
                    return List.of();
                });
    }

    @Override
    public boolean wantsTextInput() {
        return true;
    }

    /** The rows matching the query, bundled font first; empty while the families are still being read. */
    private List<@Nullable String> matches() {
        if (matches == null) {
            List<String> all = families.getNow(null);
            if (all == null) return List.of();
            String q = query.trim().toLowerCase(Locale.ROOT);
            List<@Nullable String> found = new ArrayList<>();
            if (DEFAULT_NAME.toLowerCase(Locale.ROOT).contains(q)) found.add(null);
            for (String name : all) {
                if (name.toLowerCase(Locale.ROOT).contains(q)) found.add(name);
            }
            matches = found;
        }
        return matches;
    }

    private void setQuery(String next) {
        query = next;
        matches = null;
        scroll = 0;
    }

    private void pick(@Nullable String name) {
        onPick.accept(new Choice(name, bold));
        onClose.run();
    }

    private int fieldY() {
        return y + PAD + 18;
    }

    private int listY() {
        return fieldY() + FIELD_H + 8;
    }

    private int height() {
        return CHROME + rows * ROW_H;
    }

    private int maxScroll() {
        return Math.max(0, matches().size() * ROW_H - rows * ROW_H);
    }

    private int boldW() {
        return font.width(Theme.bold("Bold")) + 12;
    }

    private int boldX() {
        return x + WIDTH - PAD - boldW();
    }

    /** The match index under the mouse, or -1. */
    private int rowAt(double mx, double my) {
        if (!Ui.inside(mx, my, x + PAD, listY(), WIDTH - PAD * 2, rows * ROW_H)) return -1;
        int i = (int) Math.floor((my - listY() + scroll) / ROW_H);
        return i < matches().size() ? i : -1;
    }

    @Override
    public boolean mouseClicked(double mx, double my) {
        // Every click is consumed, as in the other modals.
        if (!Ui.inside(mx, my, x, y, WIDTH, height())) {
            onClose.run();
        } else if (Ui.inside(mx, my, boldX(), y + PAD - 1, boldW(), 14)) {
            bold = !bold;
            onPick.accept(new Choice(family, bold));
        } else {
            int i = rowAt(mx, my);
            if (i >= 0) pick(matches().get(i));
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        // Each wheel step moves three rows; a positive amount scrolls toward the top.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - amount * ROW_H * 3));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (event.isEscape()) {
            onClose.run();
        } else if (key == 40 || key == 88) {
            // Enter or keypad Enter, not isConfirmation(): that counts Space too, which belongs in the search.
            List<@Nullable String> found = matches();
            if (!found.isEmpty()) pick(found.get(0));
        } else if (event.isPaste()) {
            insert(Minecraft.getInstance().keyboardHandler.getClipboard().replaceAll("[\\r\\n]", ""));
        } else if (key == 42 && !query.isEmpty()) {
            // Backspace
            setQuery(query.substring(0, query.length() - 1));
        }
        // All keys are consumed, so none reach the screen behind the modal.
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int cp = event.codepoint();
        if (cp >= 32 && cp != 127) insert(event.codepointAsString());
        return true;
    }

    private void insert(String text) {
        // Like RenameModal, an insert that would pass MAX_LENGTH is dropped whole.
        if (!text.isEmpty() && query.length() + text.length() <= MAX_LENGTH) setQuery(query + text);
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        float a = appear.to(1f, 18f);
        g.nextStratum();
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), Theme.fade(0x99000000, a));

        // Layout is set only here; mouse handling uses the last drawn frame. The list shrinks to keep the card
        // 20px clear of the screen edges on short screens.
        rows = Math.max(3, Math.min(MAX_ROWS, (g.guiHeight() - 40 - CHROME) / ROW_H));
        int h = height();
        x = (g.guiWidth() - WIDTH) / 2;
        y = (g.guiHeight() - h) / 2 + Math.round((1f - a) * 8f);
        Ui.shadow(g, x, y + 4, WIDTH, h, 10, 24, Theme.fade(0xA0000000, a));
        Ui.rect(g, x, y, WIDTH, h, 10, Theme.fade(Theme.POPUP, a));
        Ui.border(g, x, y, WIDTH, h, 10, Theme.fade(Theme.BORDER, a));

        Ui.icon(g, Icon.FONT, x + PAD, y + PAD, 11, Theme.fade(Theme.ACCENT_HOVER, a));
        Ui.text(g, font, Theme.bold("Font"), x + PAD + 16, y + PAD + 2, Theme.fade(Theme.TEXT, a));

        // The Bold pill, drawn like ColorPicker's Auto toggle.
        boolean boldHover = Ui.inside(mouseX, mouseY, boldX(), y + PAD - 1, boldW(), 14);
        Ui.rect(g, boldX(), y + PAD - 1, boldW(), 14, 7,
                Theme.fade(bold ? Theme.ACCENT : boldHover ? Theme.COMPONENT_HOVER : Theme.COMPONENT, a));
        if (!bold) Ui.border(g, boldX(), y + PAD - 1, boldW(), 14, 7, Theme.fade(Theme.BORDER, a));
        Ui.text(g, font, Theme.bold("Bold"), boldX() + 6, y + PAD + 2,
                Theme.fade(bold ? Theme.TEXT_ON_ACCENT : Theme.TEXT_DIM, a));

        int fx = x + PAD;
        int fw = WIDTH - PAD * 2;
        int fy = fieldY();
        Ui.rect(g, fx, fy, fw, FIELD_H, 4, Theme.fade(Theme.COMPONENT, a));
        Ui.border(g, fx, fy, fw, FIELD_H, 4, Theme.fade(Theme.ACCENT, a));
        Ui.icon(g, Icon.SEARCH, fx + 7, fy + 6, 10, Theme.fade(Theme.TEXT_DIM, a));
        int tx = fx + 22;
        int ty = fy + 7;
        if (query.isEmpty()) {
            Ui.text(g, font, Theme.text("Search fonts"), tx, ty, Theme.fade(Theme.TEXT_DIM, a));
        } else {
            // Keep the end of a long query in view: elide from the left.
            String shown = query;
            while (shown.length() > 1 && font.width(Theme.text(shown)) > fw - 30) shown = shown.substring(1);
            Ui.text(g, font, Theme.text(shown), tx, ty, Theme.fade(Theme.TEXT, a));
            tx += font.width(Theme.text(shown)) + 1;
        }
        // The caret blinks in 530ms phases.
        if (System.currentTimeMillis() / 530L % 2 == 0) {
            g.fill(tx, ty - 1, tx + 1, ty + 9, Theme.fade(Theme.ACCENT_HOVER, a));
        }
        if (Ui.inside(mouseX, mouseY, fx, fy, fw, FIELD_H)) g.requestCursor(CursorTypes.IBEAM);

        int ly = listY();
        int lh = rows * ROW_H;
        List<@Nullable String> found = matches();
        if (!revealed && families.isDone()) {
            // Centre the current family in the list once, if it is there.
            revealed = true;
            int i = found.indexOf(family);
            if (i >= 0) scroll = Math.max(0, Math.min(maxScroll(), i * ROW_H - (lh - ROW_H) / 2));
        }
        scroll = Math.min(scroll, maxScroll());
        if (found.isEmpty()) {
            String empty = families.isDone() ? "Nothing matches \"" + query + "\"" : "Loading fonts…";
            Ui.centeredText(g, font, Theme.text(Ui.ellipsize(font, empty, fw, Theme::text)), x + WIDTH / 2,
                    ly + lh / 2 - 4, Theme.fade(Theme.TEXT_DIM, a));
        }
        int hover = rowAt(mouseX, mouseY);
        boolean bar = maxScroll() > 0;
        int rw = fw - (bar ? 6 : 0);
        g.enableScissor(fx, ly, fx + fw, ly + lh);
        for (int i = 0; i < found.size(); i++) {
            int ry = ly + i * ROW_H - (int) Math.round(scroll);
            // Rows fully outside the list are skipped; the scissor trims the partly visible ones.
            if (ry + ROW_H <= ly || ry >= ly + lh) continue;
            String name = found.get(i);
            boolean current = name == null ? family == null : name.equals(family);
            if (current) {
                Ui.rect(g, fx, ry, rw, ROW_H, 4, Theme.fade(Theme.withAlpha(Theme.ACCENT, 0x40), a));
                Ui.icon(g, Icon.CHECK, fx + rw - 15, ry + 3, 10, Theme.fade(Theme.ACCENT_HOVER, a));
            } else if (i == hover) {
                Ui.rect(g, fx, ry, rw, ROW_H, 4, Theme.fade(Theme.HOVER_TINT, a));
            }
            int right = rw - 24;
            if (name == null) {
                // The bundled font is tagged so it reads as the default, not as an installed family.
                right -= font.width(Theme.text("Default")) + 6;
                Ui.text(g, font, Theme.text("Default"), fx + 8 + right + 6, ry + 4, Theme.fade(Theme.TEXT_DIM, a));
            }
            Ui.text(g, font, Theme.text(Ui.ellipsize(font, name == null ? DEFAULT_NAME : name, right, Theme::text)),
                    fx + 8, ry + 4, Theme.fade(Theme.TEXT, a));
        }
        g.disableScissor();

        if (bar) {
            // The thumb's share of the track is the visible share of the list.
            int total = found.size() * ROW_H;
            int thumbH = Math.max(12, lh * lh / total);
            int thumbY = ly + (int) Math.round((lh - thumbH) * (scroll / maxScroll()));
            Ui.rect(g, fx + fw - 3, ly, 3, lh, 2, Theme.fade(Theme.TRACK, a));
            Ui.rect(g, fx + fw - 3, thumbY, 3, thumbH, 2, Theme.fade(Theme.SCROLLBAR, a));
        }
        if (boldHover || hover >= 0) Ui.pointer(g);
    }
}
