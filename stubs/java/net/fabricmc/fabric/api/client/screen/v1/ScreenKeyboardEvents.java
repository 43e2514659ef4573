// Stand-in for Fabric API's ScreenKeyboardEvents (not Fabric's code): listeners bound to one screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/**
 * Listeners go to the keyboard handler's shared list, filtered to this screen.
 */
public final class ScreenKeyboardEvents {
    public interface AfterKeyPress {
        void afterKeyPress(Screen screen, KeyEvent event);
    }

    public static Event<AfterKeyPress> afterKeyPress(Screen screen) {
        return new Event<>(listener -> Minecraft.getInstance().keyboardHandler.afterKeyPress.add((s, event) -> {
            if (s == screen) listener.afterKeyPress(s, event);
        }));
    }

    private ScreenKeyboardEvents() {}
}
