// Stand-in for the game's Gui (not the game's code): the open screen, the HUD and its elements.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class Gui {
    /** The HUD's hidden flag (F1 in the game). */
    public final class Hud {
        private boolean hidden;

        public void setOverlayMessage(Component message, boolean animate) {
            minecraft.echo.accept("overlay: " + message.getString());
        }

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }

    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private @Nullable Screen screen;
    /** HUD layers, drawn in order while the HUD shows (Fabric's HUD element registry fills this). */
    public final List<BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new ArrayList<>();
    /** Screen-init listeners (Fabric's ScreenEvents.AFTER_INIT). */
    public final List<Consumer4> afterInit = new ArrayList<>();

    public interface Consumer4 {
        void accept(Minecraft client, Screen screen, int width, int height);
    }

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return screen;
    }

    public void setScreen(@Nullable Screen next) {
        if (next == null && minecraft.level == null) next = new TitleScreen();
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        minecraft.echo.accept("screen: " + (next == null ? "none (playing)" : next.getClass().getSimpleName()));
        if (next != null) {
            initScreen(next);
        }
    }

    /** Lays out the screen and tells the init listeners. */
    public void initScreen(Screen s) {
        int w = minecraft.getWindow().getGuiScaledWidth();
        int h = minecraft.getWindow().getGuiScaledHeight();
        s.init(w, h);
        for (Consumer4 listener : List.copyOf(afterInit)) listener.accept(minecraft, s, w, h);
    }

    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (!hud.isHidden()) {
            for (var layer : List.copyOf(layers)) layer.accept(g, DeltaTracker.ONE);
        }
        if (screen != null) {
            screen.extractBackground(g, mouseX, mouseY, 1f);
            screen.extractRenderState(g, mouseX, mouseY, 1f);
        }
    }
}
