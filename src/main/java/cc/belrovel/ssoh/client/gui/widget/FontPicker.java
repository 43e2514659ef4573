package cc.belrovel.ssoh.client.gui.widget;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;

import org.jspecify.annotations.Nullable;

/** PLACEHOLDER: being written. */
public final class FontPicker implements Modal {
    public record Choice(@Nullable String family, boolean bold) {
    }

    public FontPicker(Font font, @Nullable String family, boolean bold, Consumer<Choice> onPick, Runnable onClose) {
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mx, double my) {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return false;
    }
}
