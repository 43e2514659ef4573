// Stand-in for the game's pause screen (not the game's code).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        // Two buttons only; the game's pause menu offers options and more.
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        addRenderableWidget(new Button(x, y, 204, 20, Component.translatable("menu.returnToGame"),
                () -> minecraft.gui.setScreen(null)));
        addRenderableWidget(new Button(x, y + 24, 204, 20, Component.translatable("menu.disconnect"),
                () -> minecraft.leaveWorld()));
    }
}
