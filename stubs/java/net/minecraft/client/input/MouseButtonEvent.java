// Stand-in for the game's MouseButtonEvent (not the game's code): a button at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }

    public boolean hasShiftDown() {
        return (modifiers() & KeyEvent.SHIFT) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers() & KeyEvent.ALT) != 0;
    }
}
