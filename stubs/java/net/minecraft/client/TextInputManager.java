// Stand-in for the game's text input manager (not the game's code): which screen takes typed text.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class TextInputManager {
    public @Nullable Screen active;

    public void startTextInput(Screen screen) {
        active = screen;
    }

    public void stopTextInput(Screen screen) {
        if (active == screen) active = null;
    }
}
