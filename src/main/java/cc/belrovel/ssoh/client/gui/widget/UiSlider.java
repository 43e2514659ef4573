package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A themed mod slider: a 4 px track and a round knob that grows on hover. */
public final class UiSlider {
    public static final int HEIGHT = 12;
    private static final int RAIL = 4;

    private UiSlider() {}

    /** Render a slider occupying {@code x, y, w × HEIGHT}, filled {@code t}·100 percent. */
    public static void render(GuiGraphicsExtractor g, int x, int y, int w, float t, boolean hot, float fade) {
        // Out-of-range values are clamped here, so callers may pass raw ratios.
        t = Math.max(0, Math.min(1f, t));
        int cy = y + HEIGHT / 2;
        int rail = RAIL;

        Ui.rect(g, x, cy - rail / 2, w, rail, rail / 2, Theme.fade(Theme.TRACK, fade));
        int fill = Math.round(t * w);
        if (fill > 0) {
            // The fill is at least one rail wide, so a tiny value still shows a full rounded cap.
            Ui.rect(g, x, cy - rail / 2, Math.max(rail, fill), rail, rail / 2, Theme.fade(Theme.ACCENT, fade));
        }

        // The knob centres on the fill end, so it overhangs the track by up to r at either end.
        int kx = x + fill;
        int r = hot ? 5 : 4;
        // a soft drop shadow so the knob lifts off the rail
        Ui.shadow(g, kx - r, cy - r + 1, r * 2, r * 2, r, 3, Theme.fade(0x66000000, fade));
        Ui.circle(g, kx, cy, r, Theme.fade(0xFFFFFFFF, fade));
    }

    /** Map a mouse x to a 0..1 slider value. */
    public static float valueAt(double mouseX, int x, int w) {
        // E.g. mouseX = x + 30 with w = 120 gives 0.25. Positions past either end clamp to 0 or 1.
        return (float) Math.max(0, Math.min(1, (mouseX - x) / w));
    }

    /** Whether a point lands on the (slightly padded) slider area. */
    public static boolean hit(double mx, double my, int x, int y, int w) {
        // The 5 px side padding matches the hovered knob radius, so the overhang stays clickable.
        return Ui.inside(mx, my, x - 5, y - 2, w + 10, HEIGHT + 4);
    }
}
