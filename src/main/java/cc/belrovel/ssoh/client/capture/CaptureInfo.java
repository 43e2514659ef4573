/*
 * Collects facts about the moment of a capture (player, world or server, dimension, biome,
 * coordinates, game time, weather, mode, version) into an ordered string map. That map is stored
 * either inside a PNG or as a separate JSON file. A capture trigger calls markCapture to freeze
 * the facts early; when the file later appears, forNewScreenshot hands them out once and clears
 * them. read and write walk the PNG chunk list by hand, recognising their own chunk by keyword and
 * uncompressed flag, and write replaces any earlier copy. displayRows turns a stored map into
 * labelled rows.
 */
package cc.belrovel.ssoh.client.capture;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.settings.Settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Gathers and stores the "what / where / when" of a screenshot.
 *
 * <p>PNG files get the data embedded as an uncompressed {@code iTXt} chunk (keyword
 * {@code ssoh:capture}) holding a JSON object. Other files can store it as standalone JSON.
 */
public final class CaptureInfo {
    private CaptureInfo() {
    }

    /**
     * Encoded as ISO-8859-1 both when building a chunk and when matching one, so the two sides
     * compare the same bytes.
     */
    public static final String KEYWORD = "ssoh:capture";

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final Gson GSON = new Gson();

    /** Fact name -> row label, in display order. */
    public static final Map<String, String> LABELS = new LinkedHashMap<>();

    static {
        // Keys x, y, z, yaw, pitch and captured have no label, so displayRows never shows them as
        // rows of their own; position and facing are composite rows built from them.
        LABELS.put("player", "Player");
        LABELS.put("world", "World");
        LABELS.put("server", "Server");
        LABELS.put("serverAddress", "Address");
        LABELS.put("dimension", "Dimension");
        LABELS.put("biome", "Biome");
        LABELS.put("position", "Position");
        LABELS.put("facing", "Facing");
        LABELS.put("day", "Day");
        LABELS.put("time", "Time of day");
        LABELS.put("weather", "Weather");
        LABELS.put("gameMode", "Game mode");
        LABELS.put("version", "Version");
    }

    /**
     * Set by markCapture and cleared by forNewScreenshot; pendingAt is its wall-clock time in
     * milliseconds, used for the freshness check.
     */
    private static @Nullable Map<String, String> pending;
    private static long pendingAt;

    /** Snapshot the current capture context the moment a capture is triggered (GUI may change before the file appears). */
    public static void markCapture() {
        pending = snapshot();
        pendingAt = System.currentTimeMillis();
    }

    /** Info for a newly-appeared screenshot: the trigger-time snapshot if recent, else the current context. */
    public static @Nullable Map<String, String> forNewScreenshot() {
        // A pending snapshot counts only if it was taken under ten seconds ago. For example, if it
        // was marked at 1000 ms and read at 9000 ms, it is reused; read at 12000 ms, a fresh
        // snapshot is taken. Either way pending is cleared, so one mark serves at most one
        // screenshot.
        Map<String, String> info = (pending != null && System.currentTimeMillis() - pendingAt < 10_000)
                ? pending
                : snapshot();
        pending = null;
        return info;
    }

    /** Gather the current capture context, or null when not in a world / metadata is off. */
    public static @Nullable Map<String, String> snapshot() {
        // Returns null rather than an empty map when metadata saving is off or no player or level
        // is loaded, so callers can skip storing anything.
        if (!Settings.saveMetadata()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) {
            return null;
        }

        Map<String, String> info = new LinkedHashMap<>();
        // Any RuntimeException while collecting is logged, and the facts gathered so far are still
        // returned, so a partial map is possible.
        try {
            info.put("player", mc.getUser().getName());

            IntegratedServer local = mc.getSingleplayerServer();
            ServerData server = mc.getCurrentServer();
            // Singleplayer takes precedence: with an integrated server only the world name is
            // stored; otherwise the server name is stored, plus its address if that setting is on.
            if (local != null) {
                info.put("world", local.getWorldData().getLevelName());
            } else if (server != null) {
                info.put("server", server.name);
                if (Settings.metadataServer()) {
                    info.put("serverAddress", server.ip);
                }
            }

            info.put("dimension", level.dimension().identifier().toString());

            BlockPos pos = player.blockPosition();
            level.getBiome(pos).unwrapKey()
                    .ifPresent(biome -> info.put("biome", biome.identifier().toString()));

            // Coordinates are one-decimal strings, and yaw is wrapped into [-180, 180) first.
            // Facing is only stored alongside them, so without this setting displayRows shows
            // neither position nor facing.
            if (Settings.metadataCoordinates()) {
                info.put("x", format(player.getX()));
                info.put("y", format(player.getY()));
                info.put("z", format(player.getZ()));
                info.put("yaw", format(wrapDegrees(player.getYRot())));
                info.put("pitch", format(player.getXRot()));
                info.put("facing", capitalize(player.getDirection().getName()));
            }

            // Day counts from 1, so ticks 30000 gives 30000/24000+1 = 2. Tick 0 maps to 06:00:
            // dayTicks 6000 gives 6000*60/1000 = 360 minutes, plus 360 is 720, i.e. 12:00.
            // dayTicks 18000 gives 1080+360 = 1440, which wraps to 00:00.
            long ticks = level.getOverworldClockTime();
            info.put("day", String.valueOf(ticks / 24000L + 1));
            long dayTicks = Math.floorMod(ticks, 24000L);
            long minutes = ((dayTicks * 60L / 1000L) + 360L) % 1440L; // tick 0 = 06:00
            info.put("time", String.format(Locale.ROOT, "%02d:%02d", minutes / 60L, minutes % 60L));
            info.put("weather", level.isThundering() ? "Thunderstorm"
                    : level.isRaining() ? "Rain" : "Clear");

            if (mc.gameMode != null) {
                info.put("gameMode", capitalize(mc.gameMode.getPlayerMode().getName()));
            }
            info.put("version", SharedConstants.getCurrentVersion().name());
            // Epoch milliseconds; it has no label, so it is kept in the stored data but never
            // displayed.
            info.put("captured", String.valueOf(System.currentTimeMillis()));
        } catch (RuntimeException e) {
            ScreenShotingOverhaul.LOGGER.warn("Couldn't collect some capture info", e);
        }
        return info;
    }

    /** Display rows for the gallery detail view, in a fixed order. */
    public static Map<String, String> displayRows(Map<String, String> info) {
        Map<String, String> rows = new LinkedHashMap<>();
        for (Map.Entry<String, String> label : LABELS.entrySet()) {
            String key = label.getKey();
            // Composite rows read their parts directly. Position appears only when x exists, e.g.
            // "12.5, 64.0, -3.2", and facing looks like "North (90.0°, -12.5°)".
            String value = switch (key) {
                case "position" -> info.containsKey("x")
                        ? info.get("x") + ", " + info.get("y") + ", " + info.get("z") : null;
                case "facing" -> info.containsKey("facing")
                        ? info.get("facing") + " (" + info.get("yaw") + "°, " + info.get("pitch") + "°)" : null;
                case "dimension", "biome" -> prettyId(info.get(key));
                default -> info.get(key);
            };
            // A missing or blank value drops its row entirely, so the result can have fewer
            // entries than LABELS but keeps LABELS order.
            if (value != null && !value.isBlank()) {
                rows.put(label.getValue(), value);
            }
        }
        return rows;
    }

    // --- PNG iTXt chunk I/O ----------------------------------------------

    /** Read embedded capture info from a PNG, or null if it has none. */
    public static @Nullable Map<String, String> read(File png) {
        try {
            byte[] data = Files.readAllBytes(png.toPath());
            if (!hasSignature(data)) {
                return null;
            }
            // Chunks start after the eight signature bytes. Each is a four-byte length, a
            // four-byte type, the body and a four-byte CRC, so at least 12 bytes must remain for
            // another chunk.
            int offset = 8;
            while (offset + 12 <= data.length) {
                int length = readInt(data, offset);
                String type = new String(data, offset + 4, 4, StandardCharsets.ISO_8859_1);
                int body = offset + 8;
                // A negative length (high bit set in readInt) or a body running past the file ends
                // the scan and returns null rather than throwing.
                if (length < 0 || body + length > data.length) {
                    break;
                }
                // The first iTXt that parses as this keyword wins, and other iTXt chunks are
                // skipped; chunk CRCs are never checked here.
                if (type.equals("iTXt")) {
                    String json = parseITxt(data, body, length);
                    if (json != null) {
                        return fromJson(json);
                    }
                }
                if (type.equals("IEND")) {
                    break;
                }
                offset = body + length + 4; // body + length + CRC
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable files and malformed JSON are logged at debug level and yield null.
            ScreenShotingOverhaul.LOGGER.debug("Couldn't read capture info from {}", png, e);
        }
        return null;
    }

    /** Embed capture info into a PNG in place (an existing ssoh chunk is replaced). */
    public static void write(File png, Map<String, String> info) throws IOException {
        byte[] data = Files.readAllBytes(png.toPath());
        if (!hasSignature(data)) {
            throw new IOException("Not a PNG: " + png);
        }
        // Rebuilds the whole file in memory: the signature first, then every chunk copied verbatim
        // except any of ours, with a fresh chunk inserted just before IEND.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 1024);
        out.write(data, 0, 8);
        int offset = 8;
        boolean written = false;
        while (offset + 12 <= data.length) {
            int length = readInt(data, offset);
            String type = new String(data, offset + 4, 4, StandardCharsets.ISO_8859_1);
            int end = offset + 12 + length; // header(8) + body + CRC(4)
            if (length < 0 || end > data.length) {
                throw new IOException("Corrupt PNG: " + png);
            }
            // An existing chunk that parses as ours is dropped instead of copied, so repeated
            // writes do not pile up copies.
            boolean ours = type.equals("iTXt") && parseITxt(data, offset + 8, length) != null;
            // The new chunk goes before IEND because PNG requires IEND to be the last chunk; the
            // written flag limits it to one insertion.
            if (type.equals("IEND") && !written) {
                writeChunk(out, "iTXt", iTxtBody(GSON.toJson(info)));
                written = true;
            }
            if (!ours) {
                out.write(data, offset, end - offset);
            }
            offset = end;
            // Bytes after IEND are not copied into the rewritten file.
            if (type.equals("IEND")) {
                break;
            }
        }
        ScreenshotWatcher.ignore(png); // the watcher must not treat our own rewrite as a new screenshot
        Files.write(png.toPath(), out.toByteArray());
    }

    // --- Standalone JSON files ----------------------------------------------

    public static void writeJson(File file, Map<String, String> info) throws IOException {
        // Serialized as a flat JSON object of string values, the same form fromJson reads back.
        Files.writeString(file.toPath(), GSON.toJson(info), StandardCharsets.UTF_8);
    }

    public static @Nullable Map<String, String> readJson(File file) {
        try {
            // A missing file, an I/O error or malformed JSON all produce null instead of an
            // exception.
            return file.isFile() ? fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8)) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> fromJson(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        Map<String, String> info = new LinkedHashMap<>();
        // Each value is read with getAsString, so the values are expected to be JSON primitives;
        // otherwise Gson throws, and read and readJson catch it.
        object.entrySet().forEach(e -> info.put(e.getKey(), e.getValue().getAsString()));
        return info;
    }

    // --- PNG chunk helpers ------------------------------------------------

    private static boolean hasSignature(byte[] data) {
        // Inputs shorter than the signature are rejected before the comparison, so the loop never
        // indexes past data.
        if (data.length < 8) {
            return false;
        }
        for (int i = 0; i < 8; i++) {
            if (data[i] != PNG_SIGNATURE[i]) {
                return false;
            }
        }
        return true;
    }

    /** Body of an uncompressed iTXt chunk: keyword \0, flag, method, empty lang, empty translated keyword, text. */
    private static byte[] iTxtBody(String json) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] keyword = KEYWORD.getBytes(StandardCharsets.ISO_8859_1);
        body.write(keyword, 0, keyword.length);
        body.write(0); // keyword terminator
        body.write(0); // compression flag: 0 = uncompressed
        body.write(0); // compression method
        body.write(0); // language tag (empty) + terminator
        body.write(0); // translated keyword (empty) + terminator
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        body.write(text, 0, text.length);
        return body.toByteArray();
    }

    /** The ssoh JSON payload of an iTXt chunk body, or null when the body isn't an uncompressed ssoh tag. */
    private static @Nullable String parseITxt(byte[] data, int start, int length) {
        byte[] keyword = KEYWORD.getBytes(StandardCharsets.ISO_8859_1);
        // Keyword length plus five is the smallest body that can hold the terminator, flag, method
        // and two empty-string terminators, which also keeps the fixed index checks below inside
        // the chunk.
        if (length < keyword.length + 5) {
            return null;
        }
        for (int i = 0; i < keyword.length; i++) {
            if (data[start + i] != keyword[i]) {
                return null;
            }
        }
        int p = start + keyword.length;
        // The compression method byte is skipped without a check; only the terminator and the flag
        // must be zero.
        if (data[p] != 0 || data[p + 1] != 0) { // keyword null terminator, compression flag 0 (uncompressed)
            return null;
        }
        p += 3; // keyword terminator, compression flag and compression method
        int end = start + length;
        // Both scans stop at end. If a terminator is missing, p passes end and null is returned; a
        // body with no text yields an empty string.
        while (p < end && data[p] != 0) {
            p++; // language tag
        }
        p++; // its null terminator
        while (p < end && data[p] != 0) {
            p++; // translated keyword
        }
        p++; // its null terminator
        return p <= end ? new String(data, p, end - p, StandardCharsets.UTF_8) : null;
    }

    /**
     * Writes the length, type, body and a CRC-32 over type and body only, as PNG defines; the
     * length field is not covered by the CRC.
     */
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, body.length);
        out.write(typeBytes, 0, 4);
        out.write(body, 0, body.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        // The cast keeps the low 32 bits of the CRC value, which writeInt then emits big-endian.
        writeInt(out, (int) crc.getValue());
    }

    /**
     * Big-endian, as PNG stores integers; masking each byte prevents sign extension, so bytes 00
     * 00 01 00 give 256.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    // --- formatting -------------------------------------------------------

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Wraps into [-180, 180): 450 becomes 90, 270 becomes -90 and -270 becomes 90. Java's % keeps
     * the sign of the dividend, hence the second check.
     */
    private static float wrapDegrees(float degrees) {
        float d = degrees % 360.0f;
        if (d >= 180.0f) {
            d -= 360.0f;
        }
        if (d < -180.0f) {
            d += 360.0f;
        }
        return d;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "NORTH" becomes "North"; an
     * empty string is returned unchanged.
     */
    private static String capitalize(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Turns a namespaced id into words, so "minecraft:dark_forest" becomes "Dark Forest" and
     * "example:cave/deep_dark" becomes "Cave Deep Dark (example)". An id without a colon is
     * treated as minecraft. Underscores and slashes both split words, and empty pieces are
     * skipped.
     */
    private static @Nullable String prettyId(@Nullable String id) {
        if (id == null) {
            return null;
        }
        int colon = id.indexOf(':');
        String namespace = colon >= 0 ? id.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        StringBuilder out = new StringBuilder();
        for (String word : path.split("[_/]")) {
            if (!word.isEmpty()) {
                out.append(out.isEmpty() ? "" : " ").append(capitalize(word));
            }
        }
        return namespace.equals("minecraft") ? out.toString() : out + " (" + namespace + ")";
    }
}
