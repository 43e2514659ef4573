package cc.belrovel.ssoh.client.gui.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** A dialog drawn over a screen that takes all input while it is open. */
public interface Modal {
    void render(GuiGraphicsExtractor g, int mouseX, int mouseY);

    boolean mouseClicked(double mx, double my);

    boolean keyPressed(KeyEvent event);

    default boolean charTyped(CharacterEvent event) {
        return false;
    }

    /** Whether the modal has a text field that wants typed characters. */
    default boolean wantsTextInput() {
        return false;
    }

    default boolean mouseDragged(double mx, double my) {
        return false;
    }

    default void mouseReleased() {
    }

    /** The wheel goes nowhere while a modal is open. */
    default boolean mouseScrolled(double mx, double my, double amount) {
        return true;
    }
}
