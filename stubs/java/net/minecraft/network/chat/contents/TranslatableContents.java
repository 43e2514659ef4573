// Stand-in for Minecraft's TranslatableContents (not the game's code): a translation key.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key) implements ComponentContents {
    public String getKey() {
        return key;
    }

    @Override
    public String text() {
        // Knows four keys here; the game translates every key.
        return switch (key) {
            case "menu.singleplayer" -> "Singleplayer";
            case "menu.returnToGame" -> "Back to Game";
            case "menu.quit" -> "Quit Game";
            case "menu.disconnect" -> "Disconnect";
            default -> key;
        };
    }
}
