/*
 * Shows a blocking yes/no prompt: a dimmed full-screen backdrop and a centred card with an alert
 * badge, a title, the wrapped message and Cancel/confirm buttons. render computes the card's
 * height and position each frame and stores them in x, y and height, which the button geometry and
 * mouseClicked use, so hit testing follows the last drawn frame. Every mouse and key event returns
 * true, so input never reaches what lies behind the modal.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The yes/no prompt, as a {@link Modal} with two actions instead of a form:
 * a titled dialog with a Cancel and a red-tinted confirm button.
 */
public final class ConfirmModal implements Modal {

    private static final int WIDTH = 230;
    private static final int PAD = 14;
    private static final int BUTTON_H = 22;

    private final Font font;
    private final String title;
    private final String message;
    private final String confirmLabel;
    private final Runnable onConfirm;
    private final Runnable onCancel;
    /**
     * Fade-in progress, animated from 0 towards 1 in render and used to fade every colour and
     * slide the card.
     */
    private final Anim appear = new Anim(0);

    /**
     * Written by render and read by the hit tests; they stay zero until the first frame is drawn.
     */
    private int x;
    private int y;
    private int height;

    /**
     * @param title        bold heading
     * @param message      word-wrapped body text
     * @param confirmLabel label of the tinted confirm button
     * @param onConfirm     run on the confirm button or Enter
     * @param onCancel      run on cancel, Escape, or a click outside the card
     */
    public ConfirmModal(final Font font, final String title, final String message,
                        final String confirmLabel, final Runnable onConfirm, final Runnable onCancel) {
        this.font = font;
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    private int buttonsY() {
        // Buttons sit one padding above the card's bottom edge.
        return y + height - PAD - BUTTON_H;
    }

    private int confirmX() {
        // Confirm is anchored to the right padding edge and Cancel is placed to its left, so a
        // longer confirm label pushes Cancel leftwards.
        return x + WIDTH - PAD - confirmWidth();
    }

    private int confirmWidth() {
        // Bold label width plus 12 px padding on each side.
        return font.width(Theme.bold(confirmLabel)) + 24;
    }

    private int cancelWidth() {
        return font.width(Theme.bold("Cancel")) + 24;
    }

    private int cancelX() {
        return confirmX() - 6 - cancelWidth();
    }

    @Override
    public boolean mouseClicked(final double mx, final double my) {
        // Confirm is tested first, then Cancel or any point outside the card, which both cancel;
        // clicks elsewhere inside the card do nothing but are still consumed.
        if (Ui.inside(mx, my, confirmX(), buttonsY(), confirmWidth(), BUTTON_H)) {
            onConfirm.run();
        } else if (Ui.inside(mx, my, cancelX(), buttonsY(), cancelWidth(), BUTTON_H)
                || !Ui.inside(mx, my, x, y, WIDTH, height)) {
            onCancel.run();
        }
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Escape cancels and Enter confirms; every other key is swallowed.
        if (event.isEscape()) {
            onCancel.run();
        } else if (event.isConfirmation()) {
            onConfirm.run();
        }
        return true;
    }

    @Override
    public void render(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        final float f = appear.to(1, 18);
        g.nextStratum();
        // Darkens the whole screen behind the card, fading in with the animation.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), Theme.fade(0x99000000, f));

        /* ---- card ---- */
        final List<FormattedCharSequence> lines = font.split(Theme.text(message), WIDTH - 2 * PAD);
        // Height follows the wrapped line count at 11 px per line; with 3 lines it is 14 + 28 + 16
        // + 33 + 14 + 22 + 14 = 141.
        height = PAD + 28 /* icon row */ + 16
                + lines.size() * 11
                + PAD
                + BUTTON_H
                + PAD;

        x = (g.guiWidth() - WIDTH) / 2;
        // The card starts 8 px below centre and settles as f reaches 1.
        y = (g.guiHeight() - height) / 2 + Math.round((1 - f) * 8);

        Ui.shadow(g, x, y + 4, WIDTH, height, 10, 24, Theme.fade(0xA0000000, f));
        Ui.rect(g, x, y, WIDTH, height, 10, Theme.fade(Theme.POPUP, f));
        Ui.border(g, x, y, WIDTH, height, 10, Theme.fade(Theme.BORDER, f));

        /* ---- warning badge ---- */
        final int badge = 28;
        final int bx = x + PAD;
        final int by = y + PAD;
        // Translucent danger tint behind the alert icon.
        Ui.rect(g, bx, by, badge, badge, 7, Theme.fade(Theme.withAlpha(Theme.DANGER, 46), f));
        Ui.icon(g, Icon.ALERT, bx + badge / 2, by + badge / 2, 14, Theme.fade(Theme.DANGER_HOVER, f));

        int ty = by + badge + 10;
        Ui.text(g, font, Theme.title(title), x + PAD, ty, Theme.fade(Theme.TEXT, f));

        ty += 11 + 5;
        for (final FormattedCharSequence line : lines) {
            // Draws the message lines with a text shadow only in the dark Minecraft theme.
            g.text(font, line, x + PAD, ty, Theme.fade(Theme.TEXT_DIM, f), Theme.MINECRAFT && !Theme.LIGHT);
            ty += 11;
        }

        /* ---- actions: Cancel is the quiet option, confirm the tinted one ---- */
        final int buttonsY = buttonsY();

        final boolean cancelHover = Ui.inside(mouseX, mouseY, cancelX(), buttonsY, cancelWidth(), BUTTON_H);
        final boolean confirmHover = Ui.inside(mouseX, mouseY, confirmX(), buttonsY, confirmWidth(), BUTTON_H);

        Ui.rect(g, cancelX(), buttonsY, cancelWidth(), BUTTON_H, 4, Theme.fade(cancelHover ? Theme.COMPONENT_HOVER : Theme.COMPONENT, f));
        Ui.border(g, cancelX(), buttonsY, cancelWidth(), BUTTON_H, 4, Theme.fade(Theme.BORDER, f));
        Ui.centeredText(g, font, Theme.bold("Cancel"), cancelX() + cancelWidth() / 2, buttonsY + 7, Theme.fade(Theme.TEXT, f));

        // The confirm button uses the danger colour and has no border, unlike Cancel.
        Ui.rect(g, confirmX(), buttonsY, confirmWidth(), BUTTON_H, 4, Theme.fade(confirmHover ? Theme.DANGER_HOVER : Theme.DANGER, f));
        final Component confirm = Theme.bold(confirmLabel);
        Ui.centeredText(g, font, confirm, confirmX() + confirmWidth() / 2, buttonsY + 7, Theme.fade(0xFFFFFFFF, f));

        if (cancelHover || confirmHover) Ui.pointer(g);
    }

}
