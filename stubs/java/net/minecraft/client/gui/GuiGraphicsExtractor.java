// Stand-in for the game's GuiGraphicsExtractor (not the game's code). It draws nothing: it keeps
// the text drawn each frame, at its GUI position after the pose, so the launcher can list it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.cursor.CursorType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Only text calls record anything: each stores the string at its pose-transformed, rounded
 * position, and font, colour and shadow are ignored. Fills, blits, scissors and nextStratum are
 * empty, and requestCursor only keeps the last type. The GUI width and height are fixed at
 * construction.
 */
public class GuiGraphicsExtractor {
    /** A piece of text drawn this frame, at its GUI position. */
    public record DrawnText(String text, int x, int y) {}

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<DrawnText> texts = new ArrayList<>();
    public CursorType cursor;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {}

    public void requestCursor(CursorType type) {
        cursor = type;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int w, int h, int texW, int texH) {}

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int w, int h, int texW, int texH, int color) {}

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int w, int h, int regionW, int regionH, int texW, int texH) {}

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int w, int h, int regionW, int regionH, int texW, int texH, int color) {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        texts.add(new DrawnText(text, Math.round(at.x), Math.round(at.y)));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }
}
