package cc.belrovel.ssoh.client.edit;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.capture.ScreenshotFiles;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the annotation objects alive between visits to an image.
 *
 * <p>The PNG itself only holds baked pixels, so the objects and the base image they were laid out against are
 * stored in side files, together with a checksum of the PNG they belong to.</p>
 */
public final class EditState {
	/** Format version of the saved state; newer versions are not loaded. */
	private static final int VERSION = 1;

	private EditState() {
	}

	/** The origin image the objects describe, and the objects laid out against it. */
	public record Loaded(File base, List<TextAnnotation> annotations) {
	}

	/**
	 * Loads the saved objects for {@code png}, or nothing. Objects recorded against a file that has since changed
	 * are dropped rather than applied: their positions refer to pixels that aren't there.
	 */
	public static @Nullable Loaded load(File png) {
		File base = ScreenshotFiles.editBaseOf(png);
		File state = ScreenshotFiles.editStateOf(png);
		if (!base.isFile() || !state.isFile() || !png.isFile()) {
			return null;
		}
		try {
			JsonObject root = JsonParser.parseString(Files.readString(state.toPath(), StandardCharsets.UTF_8))
					.getAsJsonObject();
			if (root.get("version").getAsInt() > VERSION) {
				return null;
			}
			if (root.get("checksum").getAsLong() != checksum(png)) {
				ScreenShotingOverhaul.LOGGER.info(
						"{} changed outside the editor; its saved objects no longer apply", png.getName());
				return null;
			}
			List<TextAnnotation> annotations = new ArrayList<>();
			for (JsonElement e : root.getAsJsonArray("objects")) {
				annotations.add(TextAnnotation.fromJson(e.getAsJsonObject()));
			}
			return new Loaded(base, annotations);
		} catch (Exception e) {
			ScreenShotingOverhaul.LOGGER.warn("Couldn't read the saved objects for {}", png.getName(), e);
			return null;
		}
	}

	/**
	 * Saves {@code annotations} against {@code base} for {@code png}. An empty list drops the state entirely, so a
	 * fully-deleted image leaves nothing behind to be resurrected on the next reopen.
	 */
	public static void save(File png, BufferedImage base, List<TextAnnotation> annotations) throws IOException {
		if (annotations.isEmpty()) {
			ScreenshotFiles.deleteEditState(png);
			return;
		}
		File baseFile = ScreenshotFiles.editBaseOf(png);
		baseFile.getParentFile().mkdirs();
		ImageIO.write(base, "png", baseFile);

		JsonObject root = new JsonObject();
		root.addProperty("version", VERSION);
		root.addProperty("checksum", checksum(png));
		JsonArray objects = new JsonArray();
		for (TextAnnotation a : annotations) {
			objects.add(a.toJson());
		}
		root.add("objects", objects);
		Files.writeString(ScreenshotFiles.editStateOf(png).toPath(), root.toString(), StandardCharsets.UTF_8);
	}

	private static long checksum(File file) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(file.toPath()));
		return crc.getValue();
	}
}
