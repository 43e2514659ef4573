/*
 * Shows a modal rename dialog: a dimmed full-screen backdrop with a centred card holding a
 * single-line text field, an optional error line, and Cancel and Rename buttons. The field is
 * edited through keyPressed, charTyped and insert, which keep value, caret and the select-all flag
 * consistent. render re-centres the card each frame and stores x and y, which mouseClicked then
 * uses for hit-testing, so clicks line up with the drawn card only after a render. error and
 * canConfirm both trim the text and compare it to the starting name, so the error line and the
 * button gate agree. Every input handler returns true, so nothing behind the modal receives input.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Dim overlay with a centred text-entry card. Escape or a click outside cancels; Enter confirms; {@link #validator}
 * gates confirm with an inline error line below the field.
 */
public final class RenameModal implements Modal {
    private static final int WIDTH = 260;
    private static final int PAD = 14;
    private static final int FIELD_H = 22;
    private static final int BUTTON_H = 22;
    private static final int MAX_LENGTH = 120;

    private final Font font;
    private final String suffix;
    /**
     * Returns an error message for a trimmed candidate name, or null when the name is acceptable;
     * it is never called with the unchanged starting name.
     */
    private final Function<String, @Nullable String> validator;
    private final Consumer<String> onRename;
    private final Runnable onCancel;
    private final Anim appear = new Anim(0f);
    /**
     * The starting name: a trimmed value equal to it shows no error and cannot be confirmed.
     */
    private final String original;
    private String value;
    /**
     * A char index into value, kept between 0 and value.length() by every edit and movement.
     */
    private int caret;
    /**
     * While true, the whole value counts as selected: the next insert or delete replaces it and
     * the caret is hidden. It starts true so that typing right away replaces the current name.
     */
    private boolean selectAll = true;
    /**
     * Card top-left, recomputed on every render and read by the click hit tests.
     */
    private int x, y;

    public RenameModal(Font font, String current, String suffix, Function<String, @Nullable String> validator,
                       Consumer<String> onRename, Runnable onCancel) {
        this.font = font;
        this.original = current;
        this.value = current;
        this.caret = current.length();
        this.suffix = suffix;
        this.validator = validator;
        this.onRename = onRename;
        this.onCancel = onCancel;
    }

    @Override
    public boolean wantsTextInput() {
        return true;
    }

    /** The validator's verdict on the current name, or null when it's unchanged or valid — shared by the inline
     *  error line and the Rename button's gate. */
    private @Nullable String error() {
        String name = value.trim();
        // Unchanged names skip the validator, so the dialog opens without an error.
        if (name.equals(original)) return null;
        return validator.apply(name);
    }

    /** The Rename button's gate: the current name must be non-blank, changed and accepted by the validator. */
    private boolean canConfirm() {
        String name = value.trim();
        // A blank name is refused here whatever the validator returns for it.
        return !name.isEmpty() && !name.equals(original) && error() == null;
    }

    private void confirm() {
        // The callback receives the trimmed text; nothing in this class hides the card afterwards.
        if (canConfirm()) onRename.accept(value.trim());
    }

    private int fieldY() {
        return y + PAD + 18;
    }

    private int buttonsY() {
        return fieldY() + FIELD_H + 20;
    }

    private int height() {
        // This always sums to the same height: 14 + 18 + 22 + 20 + 22 + 14 = 110, the value render
        // uses to centre the card vertically.
        return buttonsY() + BUTTON_H + PAD - y;
    }

    private int confirmW() {
        return font.width(Theme.bold("Rename")) + 24;
    }

    private int cancelW() {
        return font.width(Theme.bold("Cancel")) + 24;
    }

    private int confirmX() {
        // Rename sits against the right padding and Cancel 6 pixels to its left. Each button is 24
        // pixels wider than its bold label.
        return x + WIDTH - PAD - confirmW();
    }

    private int cancelX() {
        return confirmX() - 6 - cancelW();
    }

    @Override
    public boolean mouseClicked(double mx, double my) {
        // A click outside the card cancels. A click on a disabled Rename button still reaches
        // confirm, which then does nothing.
        if (!Ui.inside(mx, my, x, y, WIDTH, height())) {
            onCancel.run();
        } else if (Ui.inside(mx, my, confirmX(), buttonsY(), confirmW(), BUTTON_H)) {
            confirm();
        } else if (Ui.inside(mx, my, cancelX(), buttonsY(), cancelW(), BUTTON_H)) {
            onCancel.run();
        } else if (Ui.inside(mx, my, x + PAD, fieldY(), WIDTH - PAD * 2, FIELD_H)) {
            // Clicking the field drops the selection and moves the caret to the end, not to the
            // click position.
            selectAll = false;
            caret = value.length();
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (event.isEscape()) {
            onCancel.run();
        } else if (event.isConfirmation()) {
            confirm();
        } else if (event.isSelectAll()) {
            selectAll = true;
        } else if (event.isPaste()) {
            // Line breaks are stripped from the clipboard text, and insert applies the length cap,
            // so an over-long paste is not inserted at all.
            insert(Minecraft.getInstance().keyboardHandler.getClipboard().replaceAll("[\\r\\n]", ""));
        } else if (key == 42) {
            // Backspace
            if (selectAll) {
                // With everything selected, the key clears the whole field instead of removing one
                // character.
                value = "";
                caret = 0;
                selectAll = false;
            } else if (caret > 0) {
                value = value.substring(0, caret - 1) + value.substring(caret);
                caret--;
            }
        } else if (key == 76) {
            // Delete
            if (selectAll) {
                value = "";
                caret = 0;
                selectAll = false;
            } else if (caret < value.length()) {
                value = value.substring(0, caret) + value.substring(caret + 1);
            }
        } else if (event.isLeft()) {
            // With a selection, Left collapses the caret to the start and Right collapses it to
            // the end.
            caret = selectAll ? 0 : Math.max(0, caret - 1);
            selectAll = false;
        } else if (event.isRight()) {
            caret = selectAll ? value.length() : Math.min(value.length(), caret + 1);
            selectAll = false;
        } else if (key == 74) {
            // Home
            caret = 0;
            selectAll = false;
        } else if (key == 77) {
            // End
            caret = value.length();
            selectAll = false;
        }
        // Returning true for every key keeps any key from reaching what lies behind the modal.
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int cp = event.codepoint();
        // Control characters below 32 and DEL are swallowed without inserting anything.
        if (cp < 32 || cp == 127) return true;
        insert(event.codepointAsString());
        return true;
    }

    private void insert(String text) {
        if (selectAll) {
            value = "";
            caret = 0;
            selectAll = false;
        }
        // Length is checked after joining. For example, with 118 chars a 3-char insert gives 121 >
        // MAX_LENGTH and leaves value and caret unchanged.
        String next = value.substring(0, caret) + text + value.substring(caret);
        if (next.length() <= MAX_LENGTH) {
            value = next;
            caret += text.length();
        }
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        float a = appear.to(1f, 18f);
        // A new stratum makes the backdrop and card draw above everything already rendered this
        // frame.
        g.nextStratum();
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), Theme.fade(0x99000000, a));

        x = (g.guiWidth() - WIDTH) / 2;
        // The card is centred on the fixed 110-pixel height and starts 8 pixels low, sliding up as
        // a reaches 1.
        y = (g.guiHeight() - 110) / 2 + Math.round((1f - a) * 8f);
        int h = height();
        Ui.shadow(g, x, y + 4, WIDTH, h, 10, 24, Theme.fade(0xA0000000, a));
        Ui.rect(g, x, y, WIDTH, h, 10, Theme.fade(Theme.POPUP, a));
        Ui.border(g, x, y, WIDTH, h, 10, Theme.fade(Theme.BORDER, a));

        Ui.icon(g, Icon.TEXT, x + PAD, y + PAD, 11, Theme.fade(Theme.ACCENT_HOVER, a));
        Ui.text(g, font, Theme.bold("Rename"), x + PAD + 16, y + PAD + 2, Theme.fade(Theme.TEXT, a));

        String err = error();

        int fx = x + PAD;
        int fw = WIDTH - PAD * 2;
        int fy = fieldY();
        Ui.rect(g, fx, fy, fw, FIELD_H, 4, Theme.fade(Theme.COMPONENT, a));
        Ui.border(g, fx, fy, fw, FIELD_H, 4, Theme.fade(err != null ? Theme.DANGER : Theme.ACCENT, a));

        Component suffixText = Theme.text(suffix);
        int suffixW = font.width(suffixText);
        // This is the width left for the name: the 232-pixel field minus 8 pixels of padding on
        // each side and the suffix width.
        int maxTextW = fw - 16 - suffixW;
        // Keep the caret in view: elide from the left until the text before it fits the input width.
        String shown = value;
        int start = 0;
        while (start < caret && font.width(Theme.text(shown.substring(start, caret))) > maxTextW) start++;
        shown = shown.substring(start);
        // After the left trim, characters are cut from the right end, which lies past the caret,
        // until the whole visible text fits.
        while (!shown.isEmpty() && font.width(Theme.text(shown)) > maxTextW) {
            shown = shown.substring(0, shown.length() - 1);
        }

        int tx = fx + 8;
        int ty = fy + 7;
        if (selectAll && !value.isEmpty()) {
            // The highlight covers only the visible, elided text.
            Ui.rect(g, tx - 1, ty - 2, font.width(Theme.text(shown)) + 2, 12, 2,
                    Theme.fade(Theme.withAlpha(Theme.ACCENT, 0x66), a));
        }
        Ui.text(g, font, Theme.text(shown), tx, ty, Theme.fade(Theme.TEXT, a));
        // The suffix is drawn right after the visible text but is never part of value.
        Ui.text(g, font, suffixText, tx + font.width(Theme.text(shown)), ty, Theme.fade(Theme.TEXT_DIM, a));
        // The caret blinks on a 1060 ms cycle and is hidden while everything is selected.
        if (!selectAll && System.currentTimeMillis() / 530L % 2 == 0) {
            // Caret x is measured from the first visible character, matching the left elision.
            int cx = tx + font.width(Theme.text(value.substring(start, Math.max(start, caret))));
            g.fill(cx, ty - 1, cx + 1, ty + 9, Theme.fade(Theme.ACCENT_HOVER, a));
        }
        if (Ui.inside(mouseX, mouseY, fx, fy, fw, FIELD_H)) g.requestCursor(CursorTypes.IBEAM);

        if (err != null) {
            // The error line sits in the 20-pixel gap between the field and the buttons.
            Ui.text(g, font, Theme.text(err), fx, fy + FIELD_H + 5, Theme.fade(Theme.DANGER_HOVER, a));
        }

        int by = buttonsY();
        boolean ok = canConfirm();
        boolean cancelHover = Ui.inside(mouseX, mouseY, cancelX(), by, cancelW(), BUTTON_H);
        // Rename highlights on hover only when it can confirm; otherwise it is drawn faded.
        boolean confirmHover = ok && Ui.inside(mouseX, mouseY, confirmX(), by, confirmW(), BUTTON_H);
        Ui.rect(g, cancelX(), by, cancelW(), BUTTON_H, 4,
                Theme.fade(cancelHover ? Theme.COMPONENT_HOVER : Theme.COMPONENT, a));
        Ui.border(g, cancelX(), by, cancelW(), BUTTON_H, 4, Theme.fade(Theme.BORDER, a));
        Ui.centeredText(g, font, Theme.bold("Cancel"), cancelX() + cancelW() / 2, by + 7, Theme.fade(Theme.TEXT, a));
        Ui.rect(g, confirmX(), by, confirmW(), BUTTON_H, 4,
                Theme.fade(confirmHover ? Theme.ACCENT_HOVER : Theme.ACCENT, a * (ok ? 1f : 0.45f)));
        Ui.centeredText(g, font, Theme.bold("Rename"), confirmX() + confirmW() / 2, by + 7,
                Theme.fade(Theme.TEXT_ON_ACCENT, a * (ok ? 1f : 0.6f)));
        if (cancelHover || confirmHover) Ui.pointer(g);
    }
}
