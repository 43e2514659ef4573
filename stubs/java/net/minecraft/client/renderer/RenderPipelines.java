// Stand-in for the game's render pipelines (not the game's code): names only, nothing is drawn.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public record Pipeline(String name) {}

    public static final Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    private RenderPipelines() {}
}
