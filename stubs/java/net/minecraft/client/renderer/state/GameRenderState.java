// Stand-in for the game's GameRenderState (not the game's code).
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GameRenderState {
    public final GuiRenderState guiRenderState = new GuiRenderState();
}
