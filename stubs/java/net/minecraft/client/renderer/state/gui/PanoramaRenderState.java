// Stand-in for the game's PanoramaRenderState (not the game's code): the skybox's yaw this frame.
package net.minecraft.client.renderer.state.gui;

public record PanoramaRenderState(float spin) {}
