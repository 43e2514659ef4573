// Stand-in for the game's GuiRenderState (not the game's code).
package net.minecraft.client.renderer.state.gui;

import org.jspecify.annotations.Nullable;

public class GuiRenderState {
    public @Nullable PanoramaRenderState panoramaRenderState;
}
