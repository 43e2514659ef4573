package cc.belrovel.ssoh.client.settings;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.share.Uploader;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The single place the mod reads its options through: with OneConfig present these read the
 * {@linkplain SsohOneConfig registered page}; without it they return built-in defaults. Callers
 * never branch on that — nor do they import {@code org.polyfrost} — so the dependency stays
 * optional.
 */
public final class Settings {
    /**
     * This stays false unless init succeeds. Every getter checks it before touching SsohOneConfig,
     * so that class never loads without OneConfig.
     */
    private static boolean oneConfig; // settings page registered
    private static boolean oneConfigHud; // HUDs registered

    private Settings() {}

    /** Register the page and HUDs once OneConfig is known to be present. */
    public static void init() {
        // Without this check, loading SsohOneConfig would fail on the missing OneConfig types.
        if (!FabricLoader.getInstance().isModLoaded("oneconfigv1")) return;
        try {
            SsohOneConfig.register();
            oneConfig = true;
        } catch (Throwable t) {
            // a settings page must not break the mod — the toggles read their defaults instead
            ScreenShotingOverhaul.LOGGER.warn("Couldn't register the OneConfig settings page; using defaults", t);
        }
        // HUDs are only registered if the page is too
        if (oneConfig) {
            try {
                SsohOneConfig.registerHuds();
                oneConfigHud = true;
            } catch (Throwable t) {
                ScreenShotingOverhaul.LOGGER.warn("Couldn't register the OneConfig timer HUD; using the built-in one", t);
            }
        }
    }

    /**
     * Each getter's fallback mirrors the matching field initializer in SsohOneConfig, so change
     * both together.
     */
    public static boolean showPopup() {
        return oneConfig ? SsohOneConfig.showPopup : true;
    }

    public static float popupSeconds() {
        return oneConfig ? SsohOneConfig.popupSeconds : 5f;
    }

    public static boolean copyToClipboard() {
        return oneConfig ? SsohOneConfig.copyToClipboard : false;
    }

    public static boolean autoHideText() {
        return oneConfig ? SsohOneConfig.autoHideText : false;
    }

    public static boolean openEditor() {
        return oneConfig ? SsohOneConfig.openEditor : false;
    }

    public static boolean saveMetadata() {
        return oneConfig ? SsohOneConfig.saveMetadata : true;
    }

    public static boolean metadataCoordinates() {
        return oneConfig ? SsohOneConfig.metadataCoordinates : true;
    }

    public static boolean metadataServer() {
        return oneConfig ? SsohOneConfig.metadataServer : true;
    }

    public static boolean highRes() {
        return oneConfig ? SsohOneConfig.highRes : false;
    }

    /** Multiplier for high-resolution screenshots: the stored index 0–2 is ×2, ×3 or ×4. */
    public static int highResScale() {
        int stored = oneConfig ? SsohOneConfig.highResScale : 0;
        // The index is clamped to 0..2, so any stored value maps to ×2..×4. E.g. 1 gives 3, and a
        // stray 7 gives 4.
        return 2 + Math.max(0, Math.min(2, stored));
    }

    /** Whether the OneConfig page is actually registered. */
    public static boolean hasOneConfig() {
        return oneConfig;
    }

    /** The configured upload host (the page stores its {@link Uploader.Service#ordinal()}). */
    public static Uploader.Service uploadService() {
        Uploader.Service[] all = Uploader.Service.values();
        // An out-of-range stored ordinal clamps to the first or last service instead of throwing.
        return oneConfig ? all[Math.max(0, Math.min(all.length - 1, SsohOneConfig.uploadService))] : all[0];
    }

    public static boolean uploadAfterCapture() {
        return oneConfig && SsohOneConfig.uploadAfterCapture;
    }

    public static String imgurClientId() {
        return oneConfig ? nonNull(SsohOneConfig.imgurClientId) : "";
    }

    public static String discordWebhook() {
        return oneConfig ? nonNull(SsohOneConfig.discordWebhook) : "";
    }

    public static String customUploadUrl() {
        return oneConfig ? nonNull(SsohOneConfig.customUploadUrl) : "";
    }

    public static String customUploadField() {
        // "file" is the default only without OneConfig. A null stored value becomes "", like the
        // other text options.
        return oneConfig ? nonNull(SsohOneConfig.customUploadField) : "file";
    }

    public static String customUploadHeader() {
        return oneConfig ? nonNull(SsohOneConfig.customUploadHeader) : "";
    }

    public static String customUploadResponse() {
        return oneConfig ? nonNull(SsohOneConfig.customUploadResponse) : "";
    }

    // text options may be null — coerce at the boundary
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Whether the timer countdown is shown as an OneConfig HUD. */
    public static boolean oneConfigHud() {
        return oneConfigHud;
    }

    /** The timer delay in seconds: 3, 5 or 10 on the page's dropdown. */
    public static int timerSeconds() {
        int[] choices = {3, 5, 10};
        int stored = oneConfig ? SsohOneConfig.timerDelay : 0;
        // E.g. a stored 1 gives 5 seconds. Out-of-range indices clamp to the nearest choice.
        return choices[Math.max(0, Math.min(2, stored))];
    }

    public static boolean timerClean() {
        return oneConfig ? SsohOneConfig.timerClean : false;
    }

    public static boolean snapping() {
        return oneConfig ? SsohOneConfig.snapping : true;
    }

    /** Title-screen panorama rotation speed as a multiplier (the page stores percent: 100 = 1.0). */
    public static float panoramaSpeed() {
        // Not clamped here. The slider's 0–300 range gives 0 to 3.0, e.g. 150 gives 1.5.
        return oneConfig ? SsohOneConfig.panoramaSpeed / 100f : 1f;
    }

    /** Which way the title panorama faces when the title screen opens, in degrees. */
    public static float panoramaStartAngle() {
        return oneConfig ? SsohOneConfig.panoramaStartAngle : 0f;
    }

    /** Edge length of one panorama face in pixels: the page's 1024/2048/4096 dropdown (index 0/1/2). */
    public static int panoramaFaceSize() {
        int choice = oneConfig ? SsohOneConfig.panoramaResolution : 1;
        return switch (choice) {
            case 0 -> 1024;
            case 2 -> 4096;
            // Any index outside 0–2 falls back to 2048, the page's default.
            default -> 2048;
        };
    }
}
