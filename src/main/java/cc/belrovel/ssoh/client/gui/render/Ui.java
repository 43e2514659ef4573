package cc.belrovel.ssoh.client.gui.render;

import cc.belrovel.ssoh.client.gui.Theme;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * All of the app's pixel drawing, in one place.
 *
 * <ul>
 *   <li><b>Rounded corners.</b> Vanilla has no rounded rectangle, so corner shapes are baked once
 *       per size into small coverage-mask textures (with about 1px of antialiasing at the edge) and
 *       tinted at draw time.</li>
 *   <li><b>Physical pixels.</b> Shapes and icons are drawn at the window's native pixel scale
 *       (see {@link #pushPhysical}), so geometry lands on whole screen pixels.</li>
 *   <li><b>Text shadow.</b> Text gets the engine's own shadow only in the dark Minecraft theme;
 *       otherwise it is drawn flat.</li>
 * </ul>
 */
public final class Ui {
    private Ui() {}

    /** GUI scale as an integer, clamped to at least 1. */
    public static int scale() {
        // Coordinates are multiplied by this scale, so 0 would collapse every shape.
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }

    /**
     * Switches to <b>physical pixels</b>: coordinates multiplied by the GUI scale then land on
     * actual screen pixels, which is where the crispness comes from.
     * Always paired with {@link #pop}.
     */
    private static void pushPhysical(GuiGraphicsExtractor g, int s) {
        g.pose().pushMatrix();
        // After this call, coordinates are in physical pixels. Callers multiply GUI positions by s
        // themselves.
        g.pose().scale(1f / s, 1f / s);
    }

    private static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    /** A colour with alpha 0 contributes nothing, so its draw call is skipped outright. */
    private static boolean invisible(int color) {
        // Unsigned shift, so the top alpha byte reads correctly even when the colour int is
        // negative.
        return (color >>> 24) == 0;
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges are outside.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    // ------------------------------------------------------------- cursor & tooltip

    /** Declares the pointing-hand cursor, using the backend's stock shape. */
    public static void pointer(GuiGraphicsExtractor g) {
        g.requestCursor(CursorTypes.POINTING_HAND);
    }

    private static int corner(int radius) {
        // The Minecraft theme always uses square corners.
        return Theme.MINECRAFT ? 0 : radius;
    }

    // ---------------------------------------------------------------- primitives

    /**
     * Filled rounded rectangle: plain fills for the body, with the four corners drawn as baked
     * coverage masks.
     */
    public static void rect(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0 || invisible(color)) return;
        radius = corner(radius);
        if (radius <= 0) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        int s = scale();
        int px = x * s, py = y * s, pw = w * s, ph = h * s;
        // Caps the radius at half the shorter side, so opposite corners never overlap and the
        // fills below never have negative width.
        int r = Math.min(radius * s, Math.min(pw, ph) / 2);
        Baked disc = disc(r);
        pushPhysical(g, s);
        corners(g, disc, px, py, pw, ph, r, color);
        // Three fills cover the body without overlapping the corner tiles: a full-height centre
        // column, then left and right strips between the corners. Overlapping translucent fills
        // would show darker seams.
        g.fill(px + r, py, px + pw - r, py + ph, color);
        g.fill(px, py + r, px + r, py + ph - r, color);
        g.fill(px + pw - r, py + r, px + pw, py + ph - r, color);
        pop(g);
    }

    /** Just the outline of a rounded rectangle: a baked ring at the corners, fills on the sides. */
    public static void border(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0 || invisible(color)) return;
        radius = corner(radius);
        int s = scale();
        // The border is one GUI pixel thick in the Minecraft theme and half a GUI pixel otherwise,
        // never under one physical pixel. With scale 3 that gives 3 or 1 physical pixels.
        int t = Theme.MINECRAFT ? s : Math.max(1, s / 2);
        int px = x * s, py = y * s, pw = w * s, ph = h * s;
        int r = Math.min(Math.max(radius, 0) * s, Math.min(pw, ph) / 2);
        pushPhysical(g, s);
        if (r > 0) corners(g, ring(r, t), px, py, pw, ph, r, color);
        g.fill(px + r, py, px + pw - r, py + t, color);            // top
        g.fill(px + r, py + ph - t, px + pw - r, py + ph, color);  // bottom
        g.fill(px, py + r, px + t, py + ph - r, color);            // left
        g.fill(px + pw - t, py + r, px + pw, py + ph - r, color);  // right
        pop(g);
    }

    /** Soft drop shadow for a rounded rect at ({@code x},{@code y}); nothing under Minecraft theme. */
    public static void shadow(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int blur, int color) {
        if (w <= 0 || h <= 0 || invisible(color) || Theme.MINECRAFT) return;
        int s = scale();
        int b = blur * s;
        int pw = w * s + b * 2, ph = h * s + b * 2;
        int px = x * s - b, py = y * s - b;
        // The radius is clamped against the unblurred box, not against pw and ph, so the corner
        // tiles of size k = r + b never overlap.
        int r = Math.min(radius * s, Math.min(w * s, h * s) / 2);
        int k = r + b; // corner tile size
        Baked tex = shadowTex(r, b);
        pushPhysical(g, s);
        corners(g, tex, px, py, pw, ph, k, color);
        int size = tex.width();
        // stretched falloff on the four edges
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), px + k, py, k - 1, 0, pw - 2 * k, k, 1, k, size, size, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), px + k, py + ph - k, k - 1, k, pw - 2 * k, k, 1, k, size, size, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), px, py + k, 0, k - 1, k, ph - 2 * k, k, 1, size, size, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), px + pw - k, py + k, k, k - 1, k, ph - 2 * k, k, 1, size, size, color);
        g.fill(px + k, py + k, px + pw - k, py + ph - k, color); // solid centre
        pop(g);
    }

    /**
     * The app's bread-and-butter container: shadow, panel, hairline border.
     */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int fill) {
        // The shadow sits 2 units lower than the panel, so it shows mostly below it.
        shadow(g, x, y + 2, w, h, radius, 10, Theme.SHADOW);
        rect(g, x, y, w, h, radius, fill);
        border(g, x, y, w, h, radius, Theme.BORDER);
    }

    /** A filled circle of the given {@code radius} centred on ({@code cx},{@code cy}). */
    public static void circle(GuiGraphicsExtractor g, int cx, int cy, int radius, int color) {
        rect(g, cx - radius, cy - radius, radius * 2, radius * 2, radius, color);
    }

    // ------------------------------------------------------------------ lines

    /** A horizontal hairline of width {@code w}, half a GUI pixel thick (at least one physical pixel). */
    public static void hline(GuiGraphicsExtractor g, int x, int y, int w, int color) {
        int s = scale();
        pushPhysical(g, s);
        // Half a GUI pixel thick with a floor of 1. At scale 3 that is 1 physical pixel, because 3
        // / 2 is 1 in integer division.
        g.fill(x * s, y * s, (x + w) * s, y * s + Math.max(1, s / 2), color);
        pop(g);
    }

    /** A vertical hairline of height {@code h}, half a GUI pixel thick (at least one physical pixel). */
    public static void vline(GuiGraphicsExtractor g, int x, int y, int h, int color) {
        int s = scale();
        pushPhysical(g, s);
        g.fill(x * s, y * s, x * s + Math.max(1, s / 2), (y + h) * s, color);
        pop(g);
    }

    /**
     * A straight line between two points, drawn as a rotated physical-pixel bar.
     *
     * @param thickness line thickness in GUI units (hairlines ~1)
     */
    public static void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1,
                            float thickness, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Two almost identical points give no usable direction for atan2, so nothing is drawn.
        if (len < 0.01f) return;
        int s = scale();
        g.pose().pushMatrix();
        // The order matters: translate to the start point in GUI units, rotate, then switch to
        // physical pixels. The bar is then laid along +x from 0 to len·s and centred on y = 0.
        g.pose().translate(x0, y0);
        g.pose().rotate((float) Math.atan2(dy, dx));
        g.pose().scale(1f / s, 1f / s);
        // Half-thickness is rounded in physical pixels and is at least 1, so the bar is never
        // thinner than 2 physical pixels. With thickness 1 and scale 3, half is 2 and the bar is 4
        // pixels thick.
        int half = Math.max(1, Math.round(thickness * s / 2f));
        g.fill(0, -half, Math.round(len * s), half, color);
        g.pose().popMatrix();
    }

    /** Stamps the four corner tiles of a baked mask into a rect whose corner extent is {@code k}. */
    private static void corners(GuiGraphicsExtractor g, Baked tex,
                                int px, int py, int pw, int ph, int k, int color) {
        int size = tex.width();
        // Each tile takes the quadrant of the mask on the matching side, offset size - k for right
        // and bottom. When k equals half the mask size, as in rect and border, the four tiles are
        // exactly its quadrants.
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), px, py, 0, 0, k, k, size, size, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), px + pw - k, py, size - k, 0, k, k, size, size, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), px, py + ph - k, 0, size - k, k, k, size, size, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), px + pw - k, py + ph - k, size - k, size - k, k, k, size, size, color);
    }

    // ------------------------------------------------------------------ textures

    /**
     * A texture drawn crisp inside a rounded rectangle ({@code radius} 0 = square).
     *
     * <p>Corners are faked with a horizontal inset per row (a cheap quarter circle), which needs
     * no mask texture. {@code u0,u1,v0,v1} select a <b>crop</b> of the source in normalized
     * coordinates — ({@code 0,1,0,1}) draws the whole texture stretched to the box.
     */
    public static void image(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h,
                             int radius, float u0, float u1, float v0, float v1, int color) {
        if (w <= 0 || h <= 0 || invisible(color)) return;
        radius = corner(radius);
        int s = scale();
        int px = x * s, py = y * s, pw = w * s, ph = h * s;
        int r = Math.min(Math.max(radius, 0) * s, Math.min(pw, ph) / 2);
        // The physical source resolution: a cropped 0..1 range makes the texture that much larger,
        // so u/v below stay in texture-pixel space as blit expects.
        int tw = Math.max(1, Math.round(pw / Math.max(0.0001f, u1 - u0)));
        int th = Math.max(1, Math.round(ph / Math.max(0.0001f, v1 - v0)));
        float ou = u0 * tw;
        float ov = v0 * th;
        pushPhysical(g, s);
        // Draws the middle band without the top and bottom r rows. The loop below draws those rows
        // one physical row at a time.
        g.blit(RenderPipelines.GUI_TEXTURED, id, px, py + r, ou, ov + r, pw, ph - 2 * r, tw, th, color);
        for (int i = 0; i < r; i++) {
            float dy = r - i - 0.5f;
            // Horizontal inset of row i from a quarter circle sampled at the row centre. With r =
            // 4, row 0 is inset by 2 px and row 3 by 0.
            int inset = Math.round(r - (float) Math.sqrt(Math.max(0f, r * r - dy * dy)));
            int rowW = pw - inset * 2;
            if (rowW <= 0) continue;
            g.blit(RenderPipelines.GUI_TEXTURED, id, px + inset, py + i, ou + inset, ov + i, rowW, 1, tw, th, color);
            int by = ph - 1 - i;
            g.blit(RenderPipelines.GUI_TEXTURED, id, px + inset, py + by, ou + inset, ov + by, rowW, 1, tw, th, color);
        }
        pop(g);
    }

    /** An image at its native size, un-blurred, with its top-left at ({@code x},{@code y}). */
    public static void texture(GuiGraphicsExtractor g, Identifier id, float x, float y, int texW, int texH) {
        texture(g, id, x, y, texW, texH, 0xFFFFFFFF);
    }

    /** As {@link #texture(GuiGraphicsExtractor, Identifier, float, float, int, int)}, multiplied by {@code color}. */
    public static void texture(GuiGraphicsExtractor g, Identifier id, float x, float y, int texW, int texH, int color) {
        int s = scale();
        pushPhysical(g, s);
        g.blit(RenderPipelines.GUI_TEXTURED, id, Math.round(x * s), Math.round(y * s), 0, 0, texW, texH, texW, texH, color);
        pop(g);
    }

    /**
     * An image scaled to <b>cover</b> the box and cropped to fit, so it is never distorted and the
     * target rect is always fully filled: the overflow on the long axis is cut back to the box's
     * aspect, keeping the centre.
     *
     * <p>Expressed as a UV crop over {@link #image}, so the corners stay rounded and nothing is
     * drawn outside the box.
     */
    public static void imageCover(GuiGraphicsExtractor g, Identifier id, int texW, int texH,
                                  int x, int y, int w, int h, int radius, int color) {
        float boxAspect = w / (float) h;
        // texH is floored at 1 against division by zero. For h <= 0 image returns before anything
        // is drawn.
        float texAspect = texW / (float) Math.max(1, texH);
        float u0 = 0, u1 = 1, v0 = 0, v1 = 1;
        if (texAspect > boxAspect) {
            // Too wide: keep the middle vertical band.
            float visible = boxAspect / texAspect;
            u0 = (1f - visible) / 2f;
            u1 = u0 + visible;
        } else if (texAspect < boxAspect) {
            // Too tall: keep the middle horizontal band.
            float visible = texAspect / boxAspect;
            v0 = (1f - visible) / 2f;
            v1 = v0 + visible;
        }
        image(g, id, x, y, w, h, radius, u0, u1, v0, v1, color);
    }

    /**
     * The rounded-corner helper drawn over an arbitrary <b>per-pixel shader</b>: anything that can
     * be computed from {@code (x, y)} within the rect — a linear or radial gradient, a spotlight
     * falloff — gets a smooth rounded silhouette with true translucency behind the edge.
     *
     * <p>{@code shader} returns an ARGB colour for the pixel at ({@code px},{@code py}) within
     * {@code [0,w)×[0,h)} (physical pixels); coverage multiplies its alpha, so the rim
     * antialiases into whatever is behind the panel. {@code key} must be distinct per look and
     * size — the result is cached for the process lifetime.
     */
    public static void baked(GuiGraphicsExtractor g, String key, int x, int y, int w, int h,
                             int radius, Shader shader, int tint) {
        if (w <= 0 || h <= 0) return;
        radius = corner(radius);
        int s = scale();
        int pw = w * s, ph = h * s;
        int r = Math.min(radius * s, Math.min(pw, ph) / 2);
        // The cache key holds the physical size and radius, so a change of GUI scale bakes a new
        // texture. A key reused for a different shader still returns the old pixels.
        Baked tex = bake("shade/" + key + "/" + pw + "x" + ph + "r" + r, pw, ph, (px, py) -> {
            float cover = roundedCoverage(px, py, pw, ph, r);
            if (cover <= 0f) return 0;
            return Theme.fade(shader.shade(px, py, pw, ph), cover);
        });
        pushPhysical(g, s);
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), x * s, y * s, 0, 0, pw, ph, pw, ph, tint);
        pop(g);
    }

    /** Colours one physical pixel of a baked shader panel. */
    @FunctionalInterface
    public interface Shader {
        int shade(int px, int py, int w, int h);
    }

    /**
     * An {@link Icon} drawn crisp and recolourable. Rasterized at the current GUI scale and baked
     * once per size; the colour tints it at draw time.
     */
    public static void icon(GuiGraphicsExtractor g, Icon icon, int x, int y, int size, int color) {
        if (invisible(color)) return;
        int s = scale();
        int ps = size * s;
        // The key includes the physical size, so each GUI scale gets its own raster.
        Baked tex = bakeImage("icon/" + icon.name() + "/" + ps, () -> icon.rasterize(ps));
        pushPhysical(g, s);
        g.blit(RenderPipelines.GUI_TEXTURED, tex.id(), x * s, y * s, 0, 0, ps, ps, ps, ps, color);
        pop(g);
    }

    // ---------------------------------------------------------------------- text

    /** Whether text gets the engine's drop shadow (only the Minecraft theme, and not in the light variant). */
    private static boolean textShadow() {
        return Theme.MINECRAFT && !Theme.LIGHT;
    }

    public static void text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color) {
        g.text(font, text, x, y, color, textShadow());
    }

    /** Draws {@code text} horizontally centred on {@code cx}. */
    public static void centeredText(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int color) {
        g.text(font, text, cx - font.width(text) / 2, y, color, textShadow());
    }

    /**
     * Truncates {@code value} with a trailing ellipsis until its <b>rendered</b> width fits
     * {@code maxWidth}. Measures through {@code styler} so styled text counts its real width.
     */
    public static String ellipsize(Font font, String value, int maxWidth,
                                   Function<String, Component> styler) {
        if (font.width(styler.apply(value)) <= maxWidth) return value;
        String cut = value;
        // Stops at one character, so the result always keeps at least one character plus the
        // ellipsis and may still be wider than maxWidth.
        while (cut.length() > 1 && font.width(styler.apply(cut + "…")) > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "…";
    }

    /**
     * The accent "360°" badge, anchored at its top-left corner.
     */
    public static void badge360(GuiGraphicsExtractor g, Font font, int x, int y, float alpha) {
        Component label = Theme.bold("360°");
        // 5 of padding each side. Height 12 with radius 6 makes fully round ends.
        int w = font.width(label) + 10;
        rect(g, x, y, w, 12, 6, Theme.fade(Theme.ACCENT, alpha));
        text(g, font, label, x + 5, y + 2, Theme.fade(Theme.TEXT_ON_ACCENT, alpha));
    }

    // ------------------------------------------------------------------ tooltip

    private static @Nullable Component pendingTooltip;

    /** Queues {@code text} to be drawn by the next {@link #flushTooltip}. */
    public static void tooltip(String text) {
        pendingTooltip = Theme.text(text);
    }

    /** Drops the pending tooltip. */
    public static void clearTooltip() {
        pendingTooltip = null;
    }

    /**
     * Draws and consumes the pending tooltip near {@code (mouseX, mouseY)}, in a stratum above
     * everything drawn before it.
     */
    public static void flushTooltip(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        Component tip = pendingTooltip;
        // Cleared before the null check, so a queued tooltip is drawn by at most one flush.
        pendingTooltip = null;
        if (tip == null) return;
        g.nextStratum(); // raise above any geometry queued earlier this frame

        int w = font.width(tip) + 12, h = 16;
        // Placed 8 right of the cursor but kept 4 from the right screen edge. It sits above the
        // cursor and flips below when it would come within 4 of the top.
        int x = Math.min(mouseX + 8, g.guiWidth() - w - 4), y = mouseY - h - 6;
        if (y < 4) y = mouseY + 14;
        shadow(g, x, y + 1, w, h, 4, 6, Theme.SHADOW);
        rect(g, x, y, w, h, 4, Theme.POPUP);
        border(g, x, y, w, h, 4, Theme.BORDER);
        text(g, font, tip, x + 6, y + 4, Theme.TEXT);
    }

    // ------------------------------------------------------------- baked textures

    private record Baked(Identifier id, int width, int height) {}

    /**
     * Keyed by shape and physical size. Entries are never removed, so each distinct key keeps its
     * texture for the life of the process.
     */
    private static final Map<String, Baked> BAKED = new HashMap<>();
    private static int bakeCounter;

    private static Baked disc(int r) {
        int size = r * 2;
        return bake("disc/" + r, size, size, (px, py) ->
                Theme.fade(0xFFFFFFFF, roundedCoverage(px, py, size, size, r)));
    }

    private static Baked ring(int r, int t) {
        int size = r * 2;
        int inner = Math.max(0, r - t);
        return bake("ring/" + r + "/" + t, size, size, (px, py) -> {
            float outer = roundedCoverage(px, py, size, size, r);
            // The hole is the same shape inset by t on every side with radius r - t, so
            // subtracting its coverage leaves a ring t physical pixels wide.
            float hole = inner > 0 ? roundedCoverage(px - t, py - t, size - t * 2, size - t * 2, inner) : 0f;
            return Theme.fade(0xFFFFFFFF, Math.max(0f, outer - hole));
        });
    }

    /**
     * Soft falloff around a rounded corner of radius {@code r}, baked at {@code k = r + blur}
     * (square extent, so it stretches to any rect). Alpha is a squared smoothstep of the distance
     * to the corner circle — full up to {@code -0.35·blur}, zero from {@code +1.0·blur}. White, so
     * {@link #shadow} tints it with its colour.
     */
    private static Baked shadowTex(int r, int b) {
        int k = r + b;
        int size = k * 2;
        return bake("shadow/" + r + "/" + b, size, size, (px, py) -> {
            // distance from the pixel centre to the corner circle
            float dx = Math.max(0, Math.abs(px + 0.5f - k) - 0f);
            float dy = Math.max(0, Math.abs(py + 0.5f - k) - 0f);
            float sdf = (float) Math.sqrt(dx * dx + dy * dy) - r;
            // Maps the distance from the range -0.35·b to +1.0·b onto 0..1. With b = 10, a pixel
            // 3.5 px inside the corner circle gets t = 0 and full alpha, and one 10 px outside
            // gets t = 1 and alpha 0.
            float t = clamp01((sdf + b * 0.35f) / (b * 1.35f));
            float a = 1f - (t * t * (3f - 2f * t)); // smoothstep falloff
            return Theme.fade(0xFFFFFFFF, a * a);
        });
    }

    /**
     * Analytic coverage of a {@code w}×{@code h} rounded rect (corner radius {@code r}) at the
     * integer pixel ({@code px},{@code py}): evaluates the signed distance at the pixel centre and
     * ramps ±0.5px across it — the antialiasing. Outside the bitmap area is fully transparent.
     */
    private static float roundedCoverage(int px, int py, int w, int h, int r) {
        if (px < 0 || py < 0 || px >= w || py >= h) return 0f;
        float cx = px + 0.5f, cy = py + 0.5f;
        // Signed distance to a rounded box: qx and qy measure how far the pixel centre lies past
        // the straight part of each axis. With w = h = 8 and r = 4, pixel (0,0) has centre 0.5, qx
        // = qy = 3.5, distance about 4.95, so coverage is 0; pixel (1,1) gives about 0.96.
        float qx = Math.abs(cx - w / 2f) - (w / 2f - r);
        float qy = Math.abs(cy - h / 2f) - (h / 2f - r);
        float ox = Math.max(qx, 0f), oy = Math.max(qy, 0f);
        float outside = (float) Math.sqrt(ox * ox + oy * oy);
        float inside = Math.min(Math.max(qx, qy), 0f);
        // Coverage ramps linearly from 1 to 0 as the distance to the edge goes from -0.5 to +0.5
        // px, which is the single pixel of antialiasing.
        return clamp01(0.5f - (outside + inside - r));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    @FunctionalInterface
    private interface PixelFn {
        int argb(int x, int y);
    }

    private static Baked bake(String key, int w, int h, PixelFn fn) {
        Baked existing = BAKED.get(key);
        if (existing != null) return existing;
        // At least 1×1, since the image cannot be empty. With a zero dimension the loops write
        // nothing and the single pixel is never set.
        NativeImage image = new NativeImage(Math.max(1, w), Math.max(1, h), false);
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                image.setPixel(px, py, fn.argb(px, py));
            }
        }
        return register(key, image);
    }

    /** Uploads an arbitrary {@link BufferedImage} as a texture. */
    private static Baked bakeImage(String key, Supplier<BufferedImage> painter) {
        Baked existing = BAKED.get(key);
        if (existing != null) return existing;
        BufferedImage src = painter.get();
        NativeImage image = new NativeImage(src.getWidth(), src.getHeight(), false);
        for (int py = 0; py < src.getHeight(); py++) {
            for (int px = 0; px < src.getWidth(); px++) {
                image.setPixel(px, py, src.getRGB(px, py));
            }
        }
        return register(key, image);
    }

    private static Baked register(String key, NativeImage image) {
        // The id comes from a running counter, not from the key, so it is unique and never depends
        // on the characters in key. The key only labels the texture.
        Identifier id = Identifier.fromNamespaceAndPath("screenshoting-overhaul", "ui/baked_" + bakeCounter++);
        DynamicTexture texture = new DynamicTexture(() -> "ssoh_ui_" + key, image);
        texture.upload();
        Minecraft.getInstance().getTextureManager().register(id, texture);
        Baked baked = new Baked(id, image.getWidth(), image.getHeight());
        BAKED.put(key, baked);
        return baked;
    }
}
