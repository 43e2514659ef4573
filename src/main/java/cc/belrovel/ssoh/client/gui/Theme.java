/*
 * Keeps the UI's colors in mutable static fields, filled in by apply for a dark or light palette,
 * each with a Minecraft variant. The static initializer applies dark with the default accent.
 * sync, throttled to one read per 100 ms, reads OneConfig's theme name and accent through
 * reflection and reapplies only when the light, Minecraft or accent values differ from the current
 * ones. The helpers build text in the UI's own fonts, or in plain and bold game text on the
 * Minecraft theme, and do alpha, blending and luminance math on packed ARGB ints.
 */
package cc.belrovel.ssoh.client.gui;

import cc.belrovel.ssoh.ScreenShotingOverhaul;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Colors and text styles of the UI, dark or light, with a Minecraft variant of each.
 * When OneConfig is installed the theme and accent follow its settings, read through
 * reflection.
 */
public final class Theme {
    private Theme() {
    }

    /**
     * Non-final colors get replaced on every apply, so callers should read them at draw time
     * rather than caching them.
     */
    public static int GLASS;
    public static int GLASS_SOFT;
    public static int CHIP;
    public static int COMPONENT;
    public static int COMPONENT_HOVER;
    public static int COMPONENT_ACTIVE;
    public static int POPUP;
    public static int BORDER;
    public static int BORDER_STRONG;
    public static int SCRIM;
    public static int SHADOW;
    public static int TEXT;
    public static int TEXT_DIM;
    /** Text on the accent color. */
    public static final int TEXT_ON_ACCENT = 0xFFFFFFFF;
    public static int ACCENT;
    public static int ACCENT_HOVER;
    /** The same red on every theme. */
    public static final int DANGER = 0xFFE5484D;
    public static final int DANGER_HOVER = 0xFFF2555A;
    public static int CONTROL_TRACK;
    public static int HOVER_TINT;
    public static int TRACK;
    public static int SCROLLBAR;
    /** Alternating cells of a checkerboard. */
    public static int CHECKER_A;
    public static int CHECKER_B;
    /**
     * Besides recording the current variant, these two flags are what sync compares against to
     * decide whether to reapply.
     */
    public static boolean LIGHT;
    public static boolean MINECRAFT;

    static {
        // The qualified name lets the initializer read a constant declared further down; as a
        // compile-time constant, it already holds its value here.
        apply(false, false, Theme.DEFAULT_ACCENT);
    }

    private static final int DEFAULT_ACCENT = 0xFF2B4BFF;

    /**
     * Holds the System.nanoTime of the last read, and is only meaningful once oneConfigChecked is
     * true.
     */
    private static long lastSync;
    private static boolean oneConfigChecked;
    /**
     * Reflection handles are looked up once. A null activeThemeField means the OneConfig theme is
     * not being followed.
     */
    private static @Nullable Field activeThemeField;
    private static @Nullable Field accentField;
    private static @Nullable Method argbGetter;

    /** Corner radii, small to large. */
    public static final int RADIUS_XS = 3;
    public static final int RADIUS_SM = 4;
    public static final int RADIUS_MD = 7;
    public static final int RADIUS_LG = 10;

    /** Preset colors. */
    public static final int[] PALETTE = {
        0xFFFFFFFF, 0xFF000000, 0xFFE5484D, 0xFFF76B15, 0xFFFFC53D,
        0xFF46A758, 0xFF3E9BFF, 0xFF2B4BFF, 0xFF8E4EC6, 0xFFE93D82,
    };

    private static void apply(boolean light, boolean minecraft, int accent) {
        LIGHT = light;
        MINECRAFT = minecraft;
        // Forcing the alpha byte keeps the accent opaque whatever OneConfig returns; for example,
        // 0x002B4BFF becomes 0xFF2B4BFF.
        ACCENT = accent | 0xFF000000;
        // Mixing 15% white into 0xFF2B4BFF gives red 43+212*0.15≈75 and green 75+180*0.15=102, so
        // the hover color is 0xFF4B66FF.
        ACCENT_HOVER = mix(ACCENT, 0xFFFFFFFF, 0.15f);
        if (light) {
            GLASS = 0xE6D0D7F3;
            GLASS_SOFT = 0xB2D0D7F3;
            CHIP = 0x99EBF2FF;
            COMPONENT = 0xCCEBF2FF;
            COMPONENT_HOVER = 0xF2F3F7FF;
            COMPONENT_ACTIVE = 0xFFFFFFFF;
            POPUP = 0xFAD0D7F3;
            BORDER = 0x4DA3A3A3;
            BORDER_STRONG = 0x80A3A3A3;
            SCRIM = 0x66101418;
            SHADOW = 0x40000000;
            TEXT = 0xFF0E1116;
            TEXT_DIM = 0xFF4E5661;
            CONTROL_TRACK = 0xFFA9AFBC;
            HOVER_TINT = 0x14000000;
            TRACK = 0x26000000;
            SCROLLBAR = 0x40000000;
            CHECKER_A = 0xFFE4E8F0;
            CHECKER_B = 0xFFC7CDD8;
            // The Minecraft variant only swaps in opaque GLASS and POPUP and leaves every other
            // light color unchanged.
            if (minecraft) {
                GLASS = 0xFFE8EDFF;
                POPUP = 0xFFD0D7F3;
            }
        } else {
            GLASS = 0xE011171C;
            GLASS_SOFT = 0xB3151C22;
            CHIP = 0xB2232D32;
            COMPONENT = 0xFF1A2229;
            COMPONENT_HOVER = 0xFF232E36;
            COMPONENT_ACTIVE = 0xFF2A3640;
            POPUP = 0xF51A2229;
            BORDER = 0x1AFFFFFF;
            BORDER_STRONG = 0x33FFFFFF;
            SCRIM = 0x8C05080B;
            SHADOW = 0x70000000;
            TEXT = 0xFFD5DBFF;
            TEXT_DIM = 0xFF757883;
            CONTROL_TRACK = 0xFF74777F;
            HOVER_TINT = 0x14FFFFFF;
            TRACK = 0x26FFFFFF;
            SCROLLBAR = 0x40FFFFFF;
            CHECKER_A = 0xFF3A444E;
            CHECKER_B = 0xFF232A31;
            // As on light, only GLASS and POPUP change, keeping their RGB values and becoming
            // fully opaque.
            if (minecraft) {
                GLASS = 0xFF11171C;
                POPUP = 0xFF1A2229;
            }
        }
    }

    /** Follows the OneConfig theme, reading it at most every 100 ms after the first check. */
    public static void sync() {
        long now = System.nanoTime();
        // The very first call always gets through, because oneConfigChecked is false. After that,
        // a call made 50 ms after the last read returns here, while one made 120 ms after goes on.
        if (now - lastSync < 100_000_000L && oneConfigChecked) {
            return;
        }
        lastSync = now;
        if (!oneConfigChecked) {
            oneConfigChecked = true;
            // Without the mod, activeThemeField stays null, so every later call stops at the null
            // check below and the dark theme remains.
            if (!FabricLoader.getInstance().isModLoaded("oneconfigv1")) {
                return;
            }
            try {
                Class<?> config = Class.forName("org.polyfrost.oneconfig.internal.ThemeConfig");
                activeThemeField = config.getField("activeTheme");
                accentField = config.getField("accentColor");
            } catch (ReflectiveOperationException | LinkageError e) {
                ScreenShotingOverhaul.LOGGER.info("OneConfig theme not readable, keeping the dark theme", e);
            }
        }
        if (activeThemeField == null) {
            return;
        }
        try {
            Object name = activeThemeField.get(null);
            // A name that is not a String becomes an empty string, which contains neither word and
            // so selects dark, non-Minecraft.
            String theme = name instanceof String n ? n.toLowerCase(Locale.ROOT) : "";
            boolean light = theme.contains("light");
            boolean minecraft = theme.contains("minecraft");
            int accent = DEFAULT_ACCENT;
            Object color = accentField != null ? accentField.get(null) : null;
            if (color != null) {
                if (argbGetter == null) {
                    // The getter is looked up on the first color object's class and reused for all
                    // later colors.
                    argbGetter = color.getClass().getMethod("getArgb");
                }
                // If the value is not an Integer, the ClassCastException is caught below like any
                // other runtime failure.
                accent = (Integer) argbGetter.invoke(color);
            }
            // The accent is compared with its alpha forced in the same way apply stores it, so a
            // difference only in alpha does not cause a reapply.
            if (light != LIGHT || minecraft != MINECRAFT || (accent | 0xFF000000) != ACCENT) {
                apply(light, minecraft, accent);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // After a failed read, activeThemeField is cleared, so following stops for the rest of
            // the session and the last applied colors stay.
            activeThemeField = null;
            ScreenShotingOverhaul.LOGGER.info("Stopped following the OneConfig theme", e);
        }
    }

    /** Body text in the UI face, or the game's font on the Minecraft theme. */
    public static Component text(String value) {
        return MINECRAFT ? Component.literal(value) : Component.literal(value).withStyle(BODY);
    }

    /** Text in the UI's bold face, or the bold style on the Minecraft theme. */
    public static Component bold(String value) {
        return MINECRAFT
                ? Component.literal(value).withStyle(ChatFormatting.BOLD)
                : Component.literal(value).withStyle(BOLD);
    }

    /** Headings in the UI's title face, or the bold style on the Minecraft theme. */
    public static Component title(String value) {
        return MINECRAFT
                ? Component.literal(value).withStyle(ChatFormatting.BOLD)
                : Component.literal(value).withStyle(TITLE);
    }

    private static final Style BODY = Style.EMPTY.withFont(
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("screenshoting-overhaul", "ui")));
    private static final Style BOLD = Style.EMPTY.withFont(
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("screenshoting-overhaul", "ui_bold")));
    private static final Style TITLE = Style.EMPTY.withFont(
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("screenshoting-overhaul", "ui_title")));

    /** Scales the alpha of a color by a factor clamped to [0, 1]. */
    public static int fade(int argb, float factor) {
        // Only alpha changes, and the factor is clamped first; for example, 0x80FFFFFF at 0.5
        // gives 128*0.5=64, which is 0x40FFFFFF.
        int a = Math.round((argb >>> 24 & 0xFF) * Math.max(0, Math.min(1, factor)));
        return a << 24 | (argb & 0x00FFFFFF);
    }

    /** Replaces a color's alpha byte. */
    public static int withAlpha(int argb, int alpha) {
        // The alpha is expected to be in 0–255. Any bits above the low byte are shifted out of the
        // int or end up in the sign bit.
        return alpha << 24 | (argb & 0x00FFFFFF);
    }

    /** Blends two ARGB colors; the alpha is blended too. */
    public static int mix(int from, int to, float t) {
        // Clamping t means values outside [0, 1] return one of the two input colors.
        t = Math.max(0f, Math.min(1f, t));
        int a = lerp(from >>> 24 & 0xFF, to >>> 24 & 0xFF, t);
        int r = lerp(from >> 16 & 0xFF, to >> 16 & 0xFF, t);
        int g = lerp(from >> 8 & 0xFF, to >> 8 & 0xFF, t);
        int b = lerp(from & 0xFF, to & 0xFF, t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int lerp(int a, int b, float t) {
        // Math.round rounds halves up; for example, 0 to 255 at 0.5 gives 127.5, which becomes
        // 128.
        return Math.round(a + (b - a) * t);
    }

    /** Perceived luminance in [0, 1]. */
    public static float luminance(int argb) {
        // Alpha is ignored. The Rec. 709 weights add up to 1, so white gives 1.0 and black gives
        // 0.
        float r = (argb >> 16 & 0xFF) / 255f;
        float g = (argb >> 8 & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }
}
