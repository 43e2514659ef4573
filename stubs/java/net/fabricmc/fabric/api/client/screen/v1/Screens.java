// Stand-in for Fabric API's Screens (not Fabric's code).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.Minecraft;

public final class Screens {
    private Screens() {}

    /** The screen's live widget list: what is added is drawn and gets input. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgets;
    }

    public static Font getFont(Screen screen) {
        return Minecraft.getInstance().font;
    }
}
