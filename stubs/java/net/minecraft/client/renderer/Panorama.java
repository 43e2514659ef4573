// Stand-in for the game's title panorama (not the game's code): its spin, advanced each frame, and
// the skybox drawn from the cube map texture at the render state's yaw.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.PanoramaRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class Panorama {
    public static final Identifier PANORAMA_OVERLAY =
            Identifier.withDefaultNamespace("textures/gui/title/background/panorama_overlay.png");
    private static final Identifier CUBE_MAP = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");
    /** Degrees a second at the default speed. */
    private static final float DEGREES_PER_SECOND = 1.25f;

    private float spin;
    private long lastFrame;
    /** What the last skybox drew (stand-in: listed by {@code look}). */
    public String lastDrawn = "";

    /** The title screen's panorama: advances the spin and hands it to the skybox. */
    public void extractRenderState(GuiGraphicsExtractor g, int width, int height, float partialTick) {
        long now = System.nanoTime();
        float seconds = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        spin = Mth.wrapDegrees(spin + seconds * DEGREES_PER_SECOND);
        Minecraft.getInstance().gameRenderer.gameRenderState().guiRenderState.panoramaRenderState =
                new PanoramaRenderState(spin);
        g.blit(RenderPipelines.GUI_TEXTURED, PANORAMA_OVERLAY, 0, 0, 0, 0, width, height, 16, 128, 16, 128);
    }

    /** Draws the skybox at the state's yaw from the cube map. */
    public void render(PanoramaRenderState state) {
        AbstractTexture cubeMap = Minecraft.getInstance().getTextureManager().getTexture(CUBE_MAP);
        lastDrawn = "skybox " + cubeMap.describe() + " yaw " + String.format(java.util.Locale.ROOT, "%.1f", state.spin());
    }
}
