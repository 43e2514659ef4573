// Stand-in for the game's GameRenderer (not the game's code): "renders" the world by copying the
// frame image into the main render target, turned with the player's yaw.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera = new Camera();
    private final Panorama panorama = new Panorama();
    private final GameRenderState gameRenderState = new GameRenderState();
    public boolean renderBlockOutline = true;

    public GameRenderer(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new RenderTarget(width, height);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public Panorama panorama() {
        return panorama;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public void setRenderBlockOutline(boolean render) {
        renderBlockOutline = render;
    }

    public void update(DeltaTracker tracker) {}

    public void extract(DeltaTracker tracker, boolean renderLevel) {}

    /** Draws the frame image (the "world") into the render target at its size. */
    public void renderLevel() {
        BufferedImage frame = minecraft.frame;
        RenderTarget target = mainRenderTarget;
        Graphics2D g = target.pixels.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int shift = 0;
        if (minecraft.player != null) {
            shift = Math.floorMod(Math.round(minecraft.player.getYRot() / 360f * target.width), Math.max(1, target.width));
            if (minecraft.player.getXRot() != 0) g.setColor(new java.awt.Color(0, 0, 0));
        }
        g.drawImage(frame, -shift, 0, target.width, target.height, null);
        g.drawImage(frame, target.width - shift, 0, target.width, target.height, null);
        if (minecraft.player != null && minecraft.player.getXRot() != 0) {
            g.setColor(new java.awt.Color(minecraft.player.getXRot() < 0 ? 0x6080C0FF : 0x60403020, true));
            g.fillRect(0, 0, target.width, target.height);
        }
        g.dispose();
    }

    /** One frame: the world when a level is loaded, then the skybox for any panorama drawn last frame. */
    public void render() {
        if (minecraft.level != null) renderLevel();
        var state = gameRenderState.guiRenderState.panoramaRenderState;
        if (state != null) panorama.render(state);
        else panorama.lastDrawn = "";
        gameRenderState.guiRenderState.panoramaRenderState = null;
    }
}
