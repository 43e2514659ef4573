// Stand-in for the game's KeyboardHandler (not the game's code): routes key presses to the open
// screen or the key mappings, takes the screenshot on F2, and holds the clipboard (SDL's when
// SDL video is up).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.sdl.SDLClipboard;

/**
 * Presses go to the open screen and then to a copy of the afterKeyPress listeners; with no screen
 * open, F2 saves a screenshot, key 58 toggles the HUD, key 41 opens the pause screen while in a
 * world, and any other key counts as a key-mapping click.
 */
public class KeyboardHandler {
    private static final int F2 = 59;

    private final Minecraft minecraft;
    private String clipboard = "";
    /** Per-screen after-key-press listeners (Fabric's ScreenKeyboardEvents). */
    public final List<BiConsumer<Screen, KeyEvent>> afterKeyPress = new ArrayList<>();
    public static boolean sdlVideo;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        Screen screen = minecraft.gui.screen();
        if (action == 1 && event.key() == F2 && screen == null) {
            Screenshot.grab(minecraft.gameDirectory, minecraft.gameRenderer.mainRenderTarget(),
                    message -> minecraft.execute(() -> minecraft.echo.accept("chat: " + message.getString())));
            return;
        }
        if (screen != null) {
            if (action == 1) {
                screen.keyPressed(event);
                for (var listener : List.copyOf(afterKeyPress)) listener.accept(screen, event);
            } else {
                screen.keyReleased(event);
            }
            return;
        }
        if (action == 1) {
            if (event.key() == 58) {
                minecraft.gui.hud.toggle();
                return;
            }
            if (event.key() == 41 && minecraft.level != null) {
                minecraft.gui.setScreen(new net.minecraft.client.gui.screens.PauseScreen());
                return;
            }
            KeyMapping.click(event.key());
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }

    public String getClipboard() {
        if (sdlVideo) {
            String text = SDLClipboard.SDL_GetClipboardText();
            if (text != null) return text;
        }
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
        if (sdlVideo) SDLClipboard.SDL_SetClipboardText(text);
        minecraft.echo.accept("clipboard: " + text);
    }

    /** The stand-in's last text put on the clipboard. */
    public String lastClipboard() {
        return clipboard;
    }

}
