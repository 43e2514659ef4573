// Stand-in for the game's Screen (not the game's code): widgets, input routing and the init cycle.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    /** Drawn and given input, in order; Fabric's Screens.getWidgets hands out this list. */
    public final List<AbstractWidget> widgets = new ArrayList<>();
    private @Nullable AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by the game when the screen opens or the window resizes. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        repositionElements();
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
        focused = null;
    }

    public void tick() {}

    public void removed() {}

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isInputCaptured() {
        return false;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(widgets)) widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public boolean keyPressed(KeyEvent event) {
        // Only Escape is handled; the game's screen also moves focus with Tab and arrows and
        // passes keys to the focused widget.
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    /**
     * Returns false here; the game's screen sends typed characters to the focused widget.
     */
    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(event, doubleClick)) {
                focused = widget;
                return true;
            }
        }
        // A click that no widget takes clears focus here; the game's screen keeps the current
        // focus.
        focused = null;
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        AbstractWidget widget = focused;
        return widget != null && widget.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        AbstractWidget widget = focused;
        return widget != null && widget.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }
}
