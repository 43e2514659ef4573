// Stand-in for the game's Button (not the game's code): a labelled widget that runs an action.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final Runnable onPress;

    public Button(int x, int y, int width, int height, Component message, Runnable onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress.run();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Draws only the label, left-aligned; the game's button draws its sprite and centres the
        // label.
        g.text(Minecraft.getInstance().font, getMessage(), getX() + 4, getY() + (height - 8) / 2, -1, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
