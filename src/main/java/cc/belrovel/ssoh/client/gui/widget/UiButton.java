/*
 * Draws and handles a flat, themed button that is set up by chaining setters after construction,
 * each returning the same instance. Every frame, rendering polls the selected supplier and
 * advances the hover animation. It then picks background, text and border colours from the
 * variant, dims them when inactive, and draws the rounded body, the centred icon and label, an
 * optional corner marker and, while hovered, the pointer and tooltip. label() and icon() also set
 * the message that narration reads.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.gui.Anim;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A themed mod button: rounded corners, an animated hover fade and no stock texture, with an
 * optional icon, label, tooltip and menu marker.
 */
public class UiButton extends AbstractWidget {
    /**
     * PRIMARY and DANGER ignore the selected supplier, while GHOST and SECONDARY (handled by the
     * default branch) switch to the accent fill while it returns true.
     */
    public enum Variant {
        PRIMARY,
        SECONDARY,
        GHOST,
        DANGER
    }

    private final Font font;
    private final Runnable onPress;
    private @Nullable Icon icon;
    private @Nullable Component label;
    private @Nullable String tooltip;
    private Variant variant = Variant.SECONDARY;
    /**
     * Polled on every render, so the selected look follows outside state without further calls to
     * this widget; the default never selects.
     */
    private BooleanSupplier selected = () -> false;
    private int radius = 4;
    private int iconSize = 12;
    private boolean menuMarker;

    private final Anim hover = new Anim(0);

    public UiButton(Font font, int x, int y, int width, int height, Runnable onPress) {
        super(x, y, width, height, Component.empty());
        this.font = font;
        this.onPress = onPress;
    }

    public UiButton label(String text) {
        this.label = Theme.bold(text);
        // The bold component is what gets drawn, while the message gets the plain text so
        // narration reads it without styling.
        setMessage(Component.literal(text));
        return this;
    }

    public UiButton icon(Icon icon) {
        this.icon = icon;
        // An icon only names the button for narration when no label exists yet, and calling
        // label() afterwards replaces that name.
        if (this.label == null) setMessage(Component.literal(icon.name().toLowerCase()));
        return this;
    }

    public UiButton iconSize(int size) {
        this.iconSize = size;
        return this;
    }

    public UiButton tooltip(String text) {
        this.tooltip = text;
        return this;
    }

    public UiButton variant(Variant variant) {
        this.variant = variant;
        return this;
    }

    /** Pin the button in the accent "active" state. */
    public UiButton selected(BooleanSupplier selected) {
        this.selected = selected;
        return this;
    }

    /** A small marker in the corner — this button opens a menu rather than acting directly. */
    public UiButton menuMarker(boolean marker) {
        this.menuMarker = marker;
        return this;
    }

    /** Override the corner radius. */
    public UiButton radius(int radius) {
        this.radius = radius;
        return this;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress.run();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Theme.sync();
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // Requiring active means a disabled button never animates its hover, shows the pointer or
        // shows its tooltip.
        boolean hovered = isHovered() && active;
        boolean isSelected = selected.getAsBoolean();
        float t = hover.to(hovered ? 1f : 0f, 18f);

        int bg;
        int fg;
        int border = 0;
        switch (variant) {
            case PRIMARY -> {
                bg = Theme.mix(Theme.ACCENT, Theme.ACCENT_HOVER, t);
                fg = Theme.TEXT_ON_ACCENT;
            }
            case DANGER -> {
                bg = Theme.mix(Theme.DANGER, Theme.DANGER_HOVER, t);
                fg = 0xFFFFFFFF;
            }
            case GHOST -> {
                bg = isSelected
                        ? Theme.ACCENT
                        // over a translucent panel the ghost must lift its OWN tint above the parent
                        // in every state, otherwise hovering fades the button away entirely
                        : Theme.mix(Theme.HOVER_TINT & 0xFFFFFF, Theme.HOVER_TINT, t);
                // The mix weight never drops below 0.35, so unhovered ghost text sits partway
                // toward the full text colour.
                fg = isSelected ? Theme.TEXT_ON_ACCENT : Theme.mix(Theme.TEXT_DIM, Theme.TEXT, Math.max(t, 0.35f));
            }
            default -> {
                bg = isSelected ? Theme.ACCENT : Theme.mix(Theme.COMPONENT, Theme.COMPONENT_HOVER, t);
                fg = isSelected ? Theme.TEXT_ON_ACCENT : Theme.TEXT;
                border = isSelected ? 0 : Theme.BORDER;
            }
        }
        if (!active) {
            bg = Theme.fade(bg, 0.5f);
            fg = Theme.fade(fg, 0.4f);
        }

        Ui.rect(g, x, y, w, h, radius, bg);
        // Only the unselected default branch sets a border; 0 means none is drawn.
        if (border != 0) Ui.border(g, x, y, w, h, radius, border);

        int contentW = 0;
        if (icon != null) contentW += iconSize;
        if (label != null) contentW += (icon != null ? 5 : 0) + font.width(label);
        // Example: w 100, a 12 px icon and a 40 px label give contentW 12 + 5 + 40 = 57, so the
        // icon starts at x + 21 and the label at x + 38.
        int cx = x + (w - contentW) / 2;
        if (icon != null) {
            Ui.icon(g, icon, cx, y + (h - iconSize) / 2, iconSize, fg);
            cx += iconSize + 5;
        }
        if (label != null) Ui.text(g, font, label, cx, y + (h - 8) / 2, fg);

        if (menuMarker) {
            // three diagonal steps in the corner — the "more options" cue
            int mx = x + w - 3, my = y + h - 3;
            for (int i = 0; i < 3; i++) {
                // Step i fills a one-pixel row i + 1 wide ending at column mx, one row lower each
                // time, so the rows widen from 1 to 3 pixels toward the bottom-right corner.
                g.fill(mx - i, my - 2 + i, mx + 1, my - 1 + i, Theme.fade(fg, 0.8f));
            }
        }
        if (hovered) {
            Ui.pointer(g);
            if (tooltip != null) Ui.tooltip(tooltip);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Reads the message set by label() or icon(); with neither it stays the empty component
        // from the constructor.
        defaultButtonNarrationText(output);
    }
}
