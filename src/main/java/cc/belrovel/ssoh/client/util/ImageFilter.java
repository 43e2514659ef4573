/*
 * Holds four percentage sliders and one preset, and recolours ARGB pixels from them. applyInPlace
 * folds the sliders and the preset into a few factors, then for each pixel applies saturation
 * around luma, optional sepia, a warmth shift between red and blue, contrast around mid-grey plus
 * brightness, and an optional fade, leaving alpha as it was. apply runs the same steps on a copy
 * of the source pixels and returns a new ARGB image. copy duplicates the settings, and isIdentity
 * is true only when nothing would change.
 */
package cc.belrovel.ssoh.client.util;

import java.awt.image.BufferedImage;

/**
 * Color adjustments: a few stackable parametric sliders plus one look preset.
 * {@link #apply} bakes them into a new image and {@link #applyInPlace} recolors
 * a pixel buffer directly.
 */
public final class ImageFilter {

    public enum Preset {
        NONE("None"), VIVID("Vivid"), MONO("B&W"), SEPIA("Sepia"),
        WARM("Warm"), COOL("Cool"), VINTAGE("Vintage"), NOIR("Noir");

        public final String label;

        Preset(String label) {
            this.label = label;
        }
    }

    /**
     * The preset and the sliders are public mutable fields that applyInPlace reads on every call.
     */
    public Preset preset = Preset.NONE;
    /** Percent adjustments; 0 = unchanged. */
    public int brightness, contrast, saturation, warmth;

    public ImageFilter copy() {
        ImageFilter f = new ImageFilter();
        f.preset = this.preset;
        f.brightness = this.brightness;
        f.contrast = this.contrast;
        f.saturation = this.saturation;
        f.warmth = this.warmth;
        return f;
    }

    public boolean isIdentity() {
        return preset == Preset.NONE && brightness == 0 && contrast == 0 && saturation == 0 && warmth == 0;
    }

    public BufferedImage apply(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = src.getRGB(0, 0, w, h, null, 0, w);
        applyInPlace(px);
        // The result is always TYPE_INT_ARGB, whatever the source image type.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    public void applyInPlace(int[] px) {
        // Brightness 100 adds 0.5 of full range to every channel, about 128 levels.
        float bright = brightness / 100f * 0.5f;
        // Contrast -100 gives a factor of 0, which collapses every channel to mid-grey; saturation
        // -100 likewise gives grayscale.
        float contrastF = 1f + contrast / 100f;
        float sat = 1f + saturation / 100f;
        // Warmth 100 adds 0.12 to red and subtracts it from blue, about 31 levels each.
        float warm = warmth / 100f * 0.12f;
        float sepia = 0f, fade = 0f;

        // VIVID, WARM, COOL and VINTAGE adjust the slider values, while MONO, SEPIA and NOIR force
        // saturation to 0 and override that slider.
        switch (preset) {
            case VIVID -> {
                sat *= 1.35f;
                contrastF *= 1.12f;
            }
            case MONO -> sat = 0f;
            case SEPIA -> {
                sat = 0f;
                sepia = 1f;
            }
            case WARM -> warm += 0.08f;
            case COOL -> warm -= 0.08f;
            case VINTAGE -> {
                sepia = 0.45f;
                contrastF *= 0.9f;
                fade = 0.08f;
                sat *= 0.85f;
            }
            case NOIR -> {
                sat = 0f;
                contrastF *= 1.45f;
                bright -= 0.03f;
            }
            default -> { /* NONE */ }
        }
        // Prevents negative factors, such as contrast -150 giving -0.5, which would invert the
        // image.
        contrastF = Math.max(0f, contrastF);
        sat = Math.max(0f, sat);

        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            float r = ((c >> 16) & 0xFF) / 255f;
            float g = ((c >> 8) & 0xFF) / 255f;
            float b = (c & 0xFF) / 255f;

            // Rec. 709 luma weights; scaling each channel's distance from luma sets saturation
            // without moving brightness.
            float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;
            r = luma + (r - luma) * sat;
            g = luma + (g - luma) * sat;
            b = luma + (b - luma) * sat;

            if (sepia > 0f) {
                // Standard sepia matrix; its rows sum to more than 1, so bright pixels can exceed
                // 1 and are clipped by clamp.
                float sr = 0.393f * r + 0.769f * g + 0.189f * b;
                float sg = 0.349f * r + 0.686f * g + 0.168f * b;
                float sb = 0.272f * r + 0.534f * g + 0.131f * b;
                r += (sr - r) * sepia;
                g += (sg - g) * sepia;
                b += (sb - b) * sepia;
            }

            r += warm;
            b -= warm;

            // Contrast pivots on 0.5, so mid-grey stays fixed, and brightness is added after
            // scaling.
            r = (r - 0.5f) * contrastF + 0.5f + bright;
            g = (g - 0.5f) * contrastF + 0.5f + bright;
            b = (b - 0.5f) * contrastF + 0.5f + bright;

            if (fade > 0f) {
                // Fade raises black to 0.08 and compresses the rest of the range into 0.08..1.
                r = fade + r * (1f - fade);
                g = fade + g * (1f - fade);
                b = fade + b * (1f - fade);
            }

            px[i] = (c & 0xFF000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
        }
    }

    private static int clamp(float v) {
        int x = Math.round(v * 255f);
        return x < 0 ? 0 : (x > 255 ? 255 : x);
    }
}
