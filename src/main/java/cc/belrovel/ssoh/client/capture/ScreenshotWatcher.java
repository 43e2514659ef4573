package cc.belrovel.ssoh.client.capture;

import cc.belrovel.ssoh.ScreenShotingOverhaul;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Watches the screenshots directory with a {@link WatchService} on a daemon thread and queues every new PNG
 * once its size has stopped changing.
 */
public final class ScreenshotWatcher {
	private static final ConcurrentLinkedQueue<File> PENDING = new ConcurrentLinkedQueue<>();

	private static volatile boolean started;

	/** Files we've already handled, kept for a grace period to suppress duplicate watch events. */
	private static final Map<String, Long> IGNORED = new ConcurrentHashMap<>();

	private ScreenshotWatcher() {
	}

	public static void start() {
		if (started) {
			return;
		}
		started = true;
		Thread thread = new Thread(ScreenshotWatcher::run, "ssoh-screenshot-watcher");
		thread.setDaemon(true);
		thread.start();
	}

	/** Suppresses watch events for a file we handle ourselves. */
	public static void ignore(File file) {
		IGNORED.put(file.getAbsolutePath(), System.currentTimeMillis() + 3000);
	}

	private static boolean ignored(File file) {
		Long until = IGNORED.get(file.getAbsolutePath());
		if (until != null && until > System.currentTimeMillis()) {
			return true;
		}
		IGNORED.remove(file.getAbsolutePath());
		return false;
	}

	/** Returns and removes the next freshly-seen screenshot, or {@code null} if none. */
	public static File poll() {
		return PENDING.poll();
	}

	private static void run() {
		File dir = ScreenshotFiles.directory();
		Path path = dir.toPath();
		try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
			path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
			while (true) {
				WatchKey key = watchService.take();
				for (WatchEvent<?> event : key.pollEvents()) {
					if (!(event.context() instanceof Path relative)) {
						continue;
					}
					File file = path.resolve(relative).toFile();
					if (!file.getName().toLowerCase().endsWith(".png") || ignored(file)) {
						continue;
					}
					waitUntilStable(file);
					IGNORED.put(file.getAbsolutePath(), System.currentTimeMillis() + 3000);
					PENDING.add(file);
				}
				key.reset();
			}
		} catch (IOException e) {
			ScreenShotingOverhaul.LOGGER.warn("Screenshot watcher failed to start", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Blocks until the file's size stops changing, so we never open one that's still being written. */
	private static void waitUntilStable(File file) {
		long lastSize = -1;
		for (int i = 0; i < 50; i++) { // give up after ~1 second
			long size = file.length();
			if (size > 0 && size == lastSize) {
				return;
			}
			lastSize = size;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
