// Stand-in for Minecraft's Component (not the game's code): plain text with a style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;

public class Component {
    private final ComponentContents contents;
    private final Style style;

    protected Component(ComponentContents contents, Style style) {
        this.contents = contents;
        this.style = style;
    }

    public static Component literal(String text) {
        return new Component(new ComponentContents.Literal(text), Style.EMPTY);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key) {
        return new Component(new TranslatableContents(key), Style.EMPTY);
    }

    public ComponentContents getContents() {
        return contents;
    }

    public Style getStyle() {
        return style;
    }

    public String getString() {
        return contents.text();
    }

    public Component withStyle(ChatFormatting format) {
        // Only BOLD has an effect here, and existing bold stays; the game applies every
        // formatting, such as colours and italics.
        return new Component(contents, style.withBold(format == ChatFormatting.BOLD || style.bold()));
    }

    public Component withStyle(Style newStyle) {
        return new Component(contents, newStyle);
    }

    @Override
    public String toString() {
        return getString();
    }
}
