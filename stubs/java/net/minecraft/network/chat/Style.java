// Stand-in for Minecraft's text Style (not the game's code): bold and font only.
package net.minecraft.network.chat;

import org.jspecify.annotations.Nullable;

public record Style(boolean bold, @Nullable FontDescription font) {
    public static final Style EMPTY = new Style(false, null);

    public Style withFont(FontDescription font) {
        return new Style(bold, font);
    }

    public Style withBold(boolean bold) {
        return new Style(bold, font);
    }
}
