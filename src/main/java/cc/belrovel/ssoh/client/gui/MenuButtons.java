/*
 * Puts a square screenshots button to the right of a named vanilla button whenever the title
 * screen or the pause menu finishes initialising. The listener picks the anchor's translation key
 * by screen type; addNextTo then finds the widget carrying that key and sizes and places the new
 * button from its bounds. Clicking it opens the screenshot gallery for the current screen.
 */
package cc.belrovel.ssoh.client.gui;

import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.screen.ScreenshotGalleryScreen;
import cc.belrovel.ssoh.client.gui.widget.UiButton;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;

/**
 * Adds a screenshots button beside "Singleplayer" on the title screen and beside
 * "Back to Game" on the pause menu.
 */
public final class MenuButtons {
    private MenuButtons() {
    }

    public static void register() {
        // AFTER_INIT runs once each time a screen is initialised, so the button is appended after
        // the screen has built its own widgets.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof TitleScreen) {
                addNextTo(client, screen, "menu.singleplayer");
            } else if (screen instanceof PauseScreen) {
                addNextTo(client, screen, "menu.returnToGame");
            }
        });
    }

    /**
     * Adds nothing when no widget carries the key. The anchor has to exist first, since the
     * button's position and size come from it.
     */
    private static void addNextTo(Minecraft client, Screen screen, String translationKey) {
        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        AbstractWidget anchor = find(widgets, translationKey);
        if (anchor == null) {
            return;
        }
        // The button is square, with each side equal to the anchor's height, and sits 4 pixels
        // right of the anchor's right edge with the same top.
        int size = anchor.getHeight();
        UiButton button = new UiButton(Screens.getFont(screen),
                anchor.getRight() + 4, anchor.getY(), size, size,
                () -> client.gui.setScreen(new ScreenshotGalleryScreen(screen)))
                .icon(Icon.IMAGE).radius(Theme.RADIUS_SM);
        button.setTooltip(Tooltip.create(Component.literal("Screenshots")));
        // The list from Screens.getWidgets belongs to the screen, so adding to it places the
        // button on that screen.
        widgets.add(button);
    }

    /**
     * Matches only widgets whose label is a translatable component with exactly this key, and the
     * first match in list order wins. Returns null when no widget matches.
     */
    private static @Nullable AbstractWidget find(List<AbstractWidget> widgets, String translationKey) {
        for (AbstractWidget widget : widgets) {
            if (widget.getMessage().getContents() instanceof TranslatableContents contents
                    && contents.getKey().equals(translationKey)) {
                return widget;
            }
        }
        return null;
    }
}
