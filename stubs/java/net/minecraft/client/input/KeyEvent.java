// Stand-in for the game's KeyEvent (not the game's code): an SDL3 scancode and SDL key modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int SHIFT = 0x0003, CTRL = 0x00C0, ALT = 0x0300, GUI = 0x0C00;

    public boolean hasShiftDown() {
        return (modifiers & SHIFT) != 0;
    }

    public boolean hasControlDown() {
        // Either Ctrl or GUI counts on every platform here; the game checks only the platform's
        // own key.
        return (modifiers & (CTRL | GUI)) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & ALT) != 0;
    }

    public boolean isEscape() {
        return key == 41;
    }

    public boolean isConfirmation() {
        return key == 40 || key == 88;
    }

    public boolean isLeft() {
        return key == 80;
    }

    public boolean isRight() {
        return key == 79;
    }

    public boolean isUp() {
        return key == 82;
    }

    public boolean isDown() {
        return key == 81;
    }

    public boolean isPaste() {
        return key == 25 && hasControlDown();
    }

    public boolean isSelectAll() {
        return key == 4 && hasControlDown();
    }
}
