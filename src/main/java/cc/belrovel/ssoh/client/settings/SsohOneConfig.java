/*
 * Declares the mod's OneConfig options as annotated public static fields that OneConfig's Config
 * base class presents as a settings page grouped by category and subcategory. Settings reads these
 * fields only after register() has built the single instance without throwing, and turns dropdown
 * indexes and percent values into usable numbers. Each field starts at the same value Settings
 * falls back to when OneConfig is absent, so behaviour matches either way until an option is
 * changed. initialize() ties sub-options to their enabling switches, and registerHuds() adds the
 * timer HUD.
 */
package cc.belrovel.ssoh.client.settings;

import org.polyfrost.oneconfig.api.config.v1.Config;
import org.polyfrost.oneconfig.api.config.v1.annotations.Dropdown;
import org.polyfrost.oneconfig.api.config.v1.annotations.Slider;
import org.polyfrost.oneconfig.api.config.v1.annotations.Switch;
import org.polyfrost.oneconfig.api.config.v1.annotations.Text;
import org.polyfrost.oneconfig.api.hud.v1.HudManager;

/**
 * The mod's OneConfig settings page, registered only when OneConfig is present. The rest of the
 * mod reads these options through {@link Settings}.
 */
public final class SsohOneConfig extends Config {
    // ── after capture ──
    @Switch(
            title = "Show popup",
            description = "Show the preview card in the corner after taking a screenshot",
            category = "After capture",
            subcategory = "Actions")
    public static boolean showPopup = true;

    /**
     * Stored in seconds within 2 to 15 in whole steps; Settings returns the value as is.
     */
    @Slider(
            title = "Popup duration",
            description = "Seconds the preview card stays on screen",
            category = "After capture",
            subcategory = "Actions",
            min = 2f,
            max = 15f,
            step = 1f)
    public static float popupSeconds = 5f;

    /**
     * Read through Settings.copyToClipboard, which returns false when OneConfig is absent.
     */
    @Switch(
            title = "Copy to clipboard",
            description = "Put every new screenshot on the clipboard, ready to paste",
            category = "After capture",
            subcategory = "Actions")
    public static boolean copyToClipboard = false;

    /**
     * Read through Settings.autoHideText, which falls back to false.
     */
    @Switch(
            title = "Hide text automatically",
            description =
                    "Find text with on-device OCR and pixelate it (the original is kept, so you can revert)",
            category = "After capture",
            subcategory = "Actions")
    public static boolean autoHideText = false;

    /**
     * Read through Settings.openEditor, which falls back to false.
     */
    @Switch(
            title = "Open editor",
            description = "Jump straight into the editor after each screenshot",
            category = "After capture",
            subcategory = "Actions")
    public static boolean openEditor = false;

    // ── capture info ──
    @Switch(
            title = "Save capture info",
            description =
                    "Store where and when each screenshot was taken inside the PNG, shown in the gallery's info panel",
            category = "Capture info",
            subcategory = "Metadata")
    public static boolean saveMetadata = true;

    /**
     * Greyed out unless saveMetadata is on, by the dependency added in initialize().
     */
    @Switch(
            title = "Include coordinates",
            description =
                    "Position and facing. Turn off if you share screenshots and want to keep your base location private",
            category = "Capture info",
            subcategory = "Privacy")
    public static boolean metadataCoordinates = true;

    /**
     * Also depends on saveMetadata through initialize().
     */
    @Switch(
            title = "Include server address",
            description = "The multiplayer server's address (the server name is always kept)",
            category = "Capture info",
            subcategory = "Privacy")
    public static boolean metadataServer = true;

    // ── panorama capture ──
    @Dropdown(
            title = "Panorama resolution",
            description =
                    "Size of each of the six saved faces. Higher looks sharper on big screens but uses more space",
            category = "Panorama",
            subcategory = "Capture",
            options = {"1024 px", "2048 px", "4096 px"})
    public static int panoramaResolution = 1;

    // ── title-screen panorama ──
    @Slider(
            title = "Title screen rotation speed",
            description = "How fast the title screen panorama spins (100% = vanilla, 0% = still)",
            category = "Panorama",
            subcategory = "Title screen",
            min = 0f,
            max = 300f,
            step = 5f)
    public static float panoramaSpeed = 100f;

    /**
     * Degrees from 0 to 359, returned unchanged by Settings.panoramaStartAngle.
     */
    @Slider(
            title = "Title screen starting angle",
            description = "Which way the title screen panorama faces when the title screen opens",
            category = "Panorama",
            subcategory = "Title screen",
            min = 0f,
            max = 359f,
            step = 1f)
    public static float panoramaStartAngle = 0f;

    // ── capture ──
    @Switch(
            title = "High-resolution screenshots",
            description =
                    "F2 renders the world at a multiple of your window size (the HUD isn't included)",
            category = "Capture",
            subcategory = "High resolution")
    public static boolean highRes = false;

    /**
     * Stores an index, not a multiple: Settings clamps it to 0..2 and adds 2, so index 1 becomes a
     * 3× scale and an out-of-range 7 becomes 4×.
     */
    @Dropdown(
            title = "Resolution",
            description = "Multiple of your window size used for high-resolution screenshots",
            category = "Capture",
            subcategory = "High resolution",
            options = {"2×", "3×", "4×"})
    public static int highResScale = 0;

    /**
     * Stores an index into {3, 5, 10}; Settings clamps it to 0..2, so index 2 yields 10 seconds.
     */
    @Dropdown(
            title = "Timer delay",
            description =
                    "Countdown before a timed screenshot (F10 starts it, press again to cancel)",
            category = "Capture",
            subcategory = "Timer",
            options = {"3 seconds", "5 seconds", "10 seconds"})
    public static int timerDelay = 0;

    /**
     * Read through Settings.timerClean, which falls back to false.
     */
    @Switch(
            title = "Timed shots hide the HUD",
            description = "Take timed screenshots without the HUD, hand and chat",
            category = "Capture",
            subcategory = "Timer")
    public static boolean timerClean = false;

    // ── upload ──
    @Dropdown(
            title = "Upload to",
            description = "Where \"Upload & copy link\" sends screenshots",
            category = "Upload",
            subcategory = "Host",
            options = {"Imgur", "Discord webhook", "Custom host"})
    public static int uploadService = 0;

    /**
     * Settings combines this with the registration flag, so it counts as off whenever OneConfig is
     * absent.
     */
    @Switch(
            title = "Upload after capture",
            description = "Upload every new screenshot automatically and copy its link",
            category = "Upload",
            subcategory = "Host")
    public static boolean uploadAfterCapture = false;

    /**
     * Text options may come back null; Settings turns null into an empty string for this and the
     * other text fields.
     */
    @Text(
            title = "Imgur Client ID",
            description =
                    "Register an app at api.imgur.com/oauth2/addclient (\"anonymous usage\") and paste its Client ID",
            category = "Upload",
            subcategory = "Imgur",
            placeholder = "e.g. 1a2b3c4d5e6f7g8")
    public static String imgurClientId = "";

    /**
     * Read through Settings.discordWebhook, which returns an empty string when OneConfig is absent
     * or the value is null.
     */
    @Text(
            title = "Webhook URL",
            description =
                    "Channel settings › Integrations › Webhooks › Copy URL. Anyone with this URL can post in the channel, so keep it private. Discord image links expire after about a day outside Discord",
            category = "Upload",
            subcategory = "Discord",
            placeholder = "https://discord.com/api/webhooks/…")
    public static String discordWebhook = "";

    /**
     * Read through Settings.customUploadUrl, with the same empty-string fallback.
     */
    @Text(
            title = "Upload URL",
            description =
                    "Your host's upload endpoint (receives a multipart/form-data POST, like ShareX custom uploaders)",
            category = "Upload",
            subcategory = "Custom host",
            placeholder = "https://example.com/upload")
    public static String customUploadUrl = "";

    /**
     * The one text option whose fallback without OneConfig is "file" rather than empty, matching
     * this initializer.
     */
    @Text(
            title = "File field name",
            description = "Form field the image goes in",
            category = "Upload",
            subcategory = "Custom host",
            placeholder = "file")
    public static String customUploadField = "file";

    /**
     * Returned by Settings.customUploadHeader as the raw string, with an empty-string fallback.
     */
    @Text(
            title = "Header",
            description = "Optional request header, e.g. \"Authorization: Bearer abc123\"",
            category = "Upload",
            subcategory = "Custom host",
            placeholder = "Authorization: …")
    public static String customUploadHeader = "";

    /**
     * Returned by Settings.customUploadResponse as the raw string, empty when unset.
     */
    @Text(
            title = "Link in response",
            description =
                    "JSON path to the link in the host's reply (e.g. data.url or files.0.url); leave empty if the reply is just the link",
            category = "Upload",
            subcategory = "Custom host",
            placeholder = "data.url")
    public static String customUploadResponse = "";

    // ── editor ──
    @Switch(
            title = "Snap while moving",
            description =
                    "Snap objects to the image's edges/centre and to other objects, with guide lines (hold Alt to bypass)",
            category = "Editor",
            subcategory = "Objects")
    public static boolean snapping = true;

    /**
     * Private, so register() is the only way an instance is created.
     */
    private SsohOneConfig() {
        // The first argument names the config file, the second the page icon, the third the
        // displayed title, and QOL sets the page's category.
        super("screenshoting-overhaul.json", "assets/screenshoting-overhaul/icon.png", "ScreenShoting Overhaul", Category.QOL);
    }

    /**
     * Runs after the fields above have been picked up by the base class.
     */
    @Override
    protected void initialize(boolean byConfigManager) {
        // Each addDependency call passes the dependent field's name, then the switch's name; the
        // strings must track the field names if either is renamed.
        super.initialize(byConfigManager);
        // sub-options stay greyed out until their switch is on
        addDependency("metadataCoordinates", "saveMetadata");
        // Both privacy options depend on the same saveMetadata switch.
        addDependency("metadataServer", "saveMetadata");
        // Popup duration only matters while the popup switch is on.
        addDependency("popupSeconds", "showPopup");
        // The scale dropdown is only relevant while high-resolution capture is enabled.
        addDependency("highResScale", "highRes");
    }

    /** Touching this class body is what loads OneConfig's types — only call when present. */
    static void register() {
        // The instance is not kept; Settings reads the static fields instead.
        new SsohOneConfig();
    }

    /** Also only called when OneConfig is present. */
    static void registerHuds() {
        // Settings.init calls this only after register() succeeded; if it throws, Settings logs a
        // warning and reports no OneConfig HUD.
        HudManager.register(new TimerHud(), "screenshoting-overhaul", "assets/screenshoting-overhaul/icons/timer.svg");
    }
}
