package cc.belrovel.ssoh;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import stubhost.Launcher;
import stubhost.Player;

/**
 * The game with the mod loaded, started once per test run the way the launcher starts it, and
 * played by input lines. Its frame shows a few words, for the text-hiding jobs.
 */
public final class TestGame {
    public static final File DIR;
    public static final Minecraft MC;
    public static final Player PLAYER;

    static {
        try {
            DIR = Files.createTempDirectory("ssoh-game").toFile();
            BufferedImage frame = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frame.createGraphics();
            g.setColor(new Color(0x5A8F3C));
            g.fillRect(0, 0, 1280, 720);
            g.setColor(Color.WHITE);
            g.fillRect(100, 80, 520, 110);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
            g.drawString("Secret base", 130, 160);
            g.dispose();
            MC = Launcher.start(DIR, frame, 1280, 720, 2);
            PLAYER = new Player(MC);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestGame() {
    }

    /** Plays each line, rendering a frame after each, as the launcher does. */
    public static void play(String... lines) {
        for (String line : lines) {
            PLAYER.command(line);
            MC.renderFrame();
        }
    }

    public static String look() {
        return PLAYER.look();
    }

    /** The screenshots folder, emptied. */
    public static File emptyScreenshots() {
        File dir = new File(DIR, "screenshots");
        try {
            if (dir.isDirectory()) {
                try (var paths = Files.walk(dir.toPath())) {
                    paths.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.equals(dir.toPath()))
                            .forEach(p -> p.toFile().delete());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}
