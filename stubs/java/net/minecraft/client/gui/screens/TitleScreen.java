// Stand-in for the game's title screen (not the game's code): its panorama and menu buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }

    @Override
    protected void init() {
        // Two buttons only; the game's title menu also has Multiplayer, Options and more.
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        addRenderableWidget(new Button(x, y, 200, 20, Component.translatable("menu.singleplayer"),
                () -> minecraft.loadWorld()));
        addRenderableWidget(new Button(x, y + 24, 200, 20, Component.translatable("menu.quit"),
                () -> minecraft.stop()));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        minecraft.gameRenderer.panorama().extractRenderState(g, width, height, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
