// Stand-in for the game's MouseHandler (not the game's code): the cursor in window pixels, and
// button presses, drags and the wheel routed to the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * Keeps the cursor in window pixels and converts it to GUI units by the ratio of scaled size to
 * screen size. A press records the held button so that moveTo can send drags. Two presses less
 * than 250 ms apart count as a double click, whatever the button or position.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private int activeModifiers;
    private long lastClick;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static double getScaledXPos(Window window, double x) {
        return x * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public static double getScaledYPos(Window window, double y) {
        return y * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    public int guiX() {
        return (int) getScaledXPos(minecraft.getWindow(), xpos);
    }

    public int guiY() {
        return (int) getScaledYPos(minecraft.getWindow(), ypos);
    }

    /** Moves the cursor to a GUI position; with a button held the screen gets a drag. */
    public void moveTo(double guiX, double guiY) {
        Window window = minecraft.getWindow();
        double oldX = getScaledXPos(window, xpos), oldY = getScaledYPos(window, ypos);
        xpos = guiX * window.getScreenWidth() / window.getGuiScaledWidth();
        ypos = guiY * window.getScreenHeight() / window.getGuiScaledHeight();
        Screen screen = minecraft.gui.screen();
        if (activeButton >= 0 && screen != null) {
            screen.mouseDragged(new MouseButtonEvent(guiX, guiY, new MouseButtonInfo(activeButton, activeModifiers)),
                    guiX - oldX, guiY - oldY);
        }
    }

    /** A button press (action 1) or release (action 0) at the cursor. */
    private void onButton(long handle, MouseButtonInfo info, int action) {
        Screen screen = minecraft.gui.screen();
        Window window = minecraft.getWindow();
        MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(window, xpos), getScaledYPos(window, ypos), info);
        if (action == 1) {
            activeButton = info.button();
            activeModifiers = info.modifiers();
            long now = System.currentTimeMillis();
            boolean doubleClick = now - lastClick < 250;
            lastClick = now;
            if (screen != null) screen.mouseClicked(event, doubleClick);
        } else {
            activeButton = -1;
            if (screen != null) screen.mouseReleased(event);
        }
    }

    public void press(int button, int modifiers) {
        onButton(minecraft.getWindow().handle(), new MouseButtonInfo(button, modifiers), 1);
    }

    public void release(int button, int modifiers) {
        onButton(minecraft.getWindow().handle(), new MouseButtonInfo(button, modifiers), 0);
    }

    public void scroll(double amount) {
        Screen screen = minecraft.gui.screen();
        Window window = minecraft.getWindow();
        if (screen != null) screen.mouseScrolled(getScaledXPos(window, xpos), getScaledYPos(window, ypos), 0, amount);
    }
}
