package cc.belrovel.ssoh.client.capture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Where screenshots live and the side files that ride along with each one. */
public final class ScreenshotFiles {
	private ScreenshotFiles() {
	}

	public static File directory() {
		File dir = new File(Minecraft.getInstance().gameDirectory, "screenshots");
		dir.mkdirs();
		return dir;
	}

	/** All .png screenshots, newest first. The editor's .edits/.originals subfolders are skipped. */
	public static List<File> listAll() {
		File[] files = directory().listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
		List<File> list = new ArrayList<>();
		if (files != null) {
			for (File f : files) {
				list.add(f);
			}
		}
		list.sort(Comparator.comparingLong(File::lastModified).reversed());
		return list;
	}

	// --- editor side files ---

	/** Untouched copy of a screenshot, made the first time it's edited. */
	public static File originalOf(File file) {
		return new File(new File(file.getParentFile(), ".originals"), file.getName());
	}

	public static boolean hasOriginal(File file) {
		return originalOf(file).isFile();
	}

	public static void backupOriginal(File file) throws IOException {
		File backup = originalOf(file);
		if (backup.isFile() || !file.isFile()) {
			return;
		}
		backup.getParentFile().mkdirs();
		Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
	}

	/** The image the annotation objects were last laid out against—text objects only make sense on it. */
	public static File editBaseOf(File file) {
		return new File(new File(file.getParentFile(), ".edits"), file.getName());
	}

	public static File editStateOf(File file) {
		return new File(new File(file.getParentFile(), ".edits"),
				file.getName().replaceFirst("(?i)\\.png$", "") + ".json");
	}

	/** Every side file of {@code file}. */
	public static List<File> sidecarsOf(File file) {
		return List.of(originalOf(file), editBaseOf(file), editStateOf(file));
	}

	public static void moveSidecars(File from, File to) throws IOException {
		List<File> src = sidecarsOf(from);
		List<File> dst = sidecarsOf(to);
		for (int i = 0; i < src.size(); i++) {
			if (src.get(i).isFile()) {
				dst.get(i).getParentFile().mkdirs();
				Files.move(src.get(i).toPath(), dst.get(i).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static void copySidecars(File from, File to) throws IOException {
		List<File> src = sidecarsOf(from);
		List<File> dst = sidecarsOf(to);
		for (int i = 0; i < src.size(); i++) {
			if (src.get(i).isFile()) {
				dst.get(i).getParentFile().mkdirs();
				Files.copy(src.get(i).toPath(), dst.get(i).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static void deleteEditState(File file) {
		editBaseOf(file).delete();
		editStateOf(file).delete();
	}

	/** Puts the untouched original back over the edited file, then drops the backup. */
	public static void restoreOriginal(File file) throws IOException {
		File backup = originalOf(file);
		Files.copy(backup.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.delete(backup.toPath());
	}
}
