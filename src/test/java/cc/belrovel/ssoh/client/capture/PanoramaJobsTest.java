/*
 * Covers the title screen's panorama. `capture()` empties the library, takes a panorama in a world
 * with F6, and polls until `Panoramas` lists one and no capture is running. `skybox()` parses the
 * skybox line from `TestGame.look()`, and `centre()` reads a face file's centre colour so the two
 * can be compared. The first test sets the chosen panorama, start angle and speed, then checks the
 * drawn texture, face size, colour and yaw. The second checks that the choice is stored in a
 * config file, survives resetting the cached static fields and concurrent face rewrites, and is
 * dropped once a face goes missing.
 */
package cc.belrovel.ssoh.client.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.belrovel.ssoh.TestGame;
import cc.belrovel.ssoh.client.settings.SsohOneConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The title screen's panorama (job 40), and the rules the chosen panorama rests on. */
public class PanoramaJobsTest {
    /**
     * Groups: 1 the texture id, 2 the face size in pixels, 3 face 0's centre colour in hex, 4 the
     * yaw, which may be negative.
     */
    private static final Pattern SKYBOX = Pattern.compile("skybox (\\S+) (\\d+)px, face 0 centre #(\\w+) yaw (-?[\\d.]+)");

    /** An emptied library holding one panorama taken with F6 in a world, at 1024 px to be quick. */
    public static File capture() throws Exception {
        TestGame.emptyScreenshots();
        int resolution = SsohOneConfig.panoramaResolution;
        // Setting 0 gives the 1024-pixel faces the title test asserts; the user's value is
        // restored in `finally`.
        SsohOneConfig.panoramaResolution = 0;
        try {
            TestGame.play("world", "key F6", "tick");
            // Waits in 200 ms steps for up to 60 s, and keeps going while a capture is still
            // running so a half-written panorama is never returned.
            for (long end = System.currentTimeMillis() + 60_000; Panoramas.listAll().isEmpty() || Panoramas.isCapturing(); ) {
                assertTrue(System.currentTimeMillis() < end, "F6 saved no panorama");
                TestGame.play("wait 200");
            }
        } finally {
            SsohOneConfig.panoramaResolution = resolution;
        }
        // The library was emptied first, so the only entry is the new panorama.
        return Panoramas.listAll().get(0);
    }

    /** The skybox line of {@code look}: texture, face size, face 0's centre colour, yaw. */
    public static Matcher skybox() {
        Matcher m = SKYBOX.matcher(TestGame.look());
        assertTrue(m.find(), "no skybox drawn:\n" + TestGame.look());
        return m;
    }

    public static String centre(File face) throws Exception {
        BufferedImage image = ImageIO.read(face);
        // Masking with 0xFFFFFF drops alpha so the hex can be compared with the skybox line's
        // colour.
        return Integer.toHexString(image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF);
    }

    /** Job 40: the chosen panorama on the title screen, from the start angle, at the set speed. */
    @Test
    void titleShowsChosenPanoramaFromStartAngleAtSpeed() throws Exception {
        File pano = capture();
        float angle = SsohOneConfig.panoramaStartAngle;
        float speed = SsohOneConfig.panoramaSpeed;
        try {
            Panoramas.setActive(pano);
            SsohOneConfig.panoramaStartAngle = 90;
            // Speed 0 holds the yaw at the start angle, so the first reading must be exactly 90.
            SsohOneConfig.panoramaSpeed = 0;
            TestGame.play("title", "wait 300");
            Matcher sky = skybox();
            assertEquals("minecraft:textures/gui/title/background/panorama", sky.group(1));
            assertEquals("1024", sky.group(2));
            // The centre of face 0's saved file must match what the skybox drew, which proves the
            // chosen panorama is shown.
            assertEquals(centre(Panoramas.face(pano, 0)), sky.group(3));
            assertEquals("90.0", sky.group(4), "a still panorama stays at the start angle");
            SsohOneConfig.panoramaSpeed = 300; // 3.75° a second, vanilla 1.25°
            TestGame.play("wait 1000");
            float yaw = Float.parseFloat(skybox().group(4));
            // One second at 3.75° a second takes the yaw from 90 to about 93.75; the 92–96 window
            // allows for timing slack.
            assertTrue(yaw > 92 && yaw < 96, "at 300% it turned to " + yaw);
        } finally {
            SsohOneConfig.panoramaStartAngle = angle;
            SsohOneConfig.panoramaSpeed = speed;
            // Clearing the choice also removes the config file, as the end of the next test shows.
            Panoramas.setActive(null);
            TestGame.play("world");
        }
    }

    /**
     * The choice is kept across a restart and while its faces are rewritten; a panorama missing a
     * face is neither listed nor shown.
     */
    @Test
    void choiceIsKeptAndMustStayComplete() throws Exception {
        TestGame.emptyScreenshots();
        File pano = new File(Panoramas.directory(), "kept");
        pano.mkdirs();
        BufferedImage[] faces = new BufferedImage[6];
        // Six blank 512-pixel faces make a complete panorama without any capture.
        for (int i = 0; i < 6; i++) faces[i] = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        Panoramas.saveFaces(pano, faces);
        assertEquals(List.of(pano), Panoramas.listAll());

        File config = new File(TestGame.DIR, "config/screenshoting-overhaul-panorama.txt");
        Panoramas.setActive(pano);
        // The config file holds the chosen panorama's absolute path and nothing else.
        assertEquals(pano.getAbsolutePath(), Files.readString(config.toPath()));
        for (String name : new String[]{"active", "activeLoaded"}) { // as on the next start
            // `active` and `activeLoaded` are private statics, so reflection with a null target
            // resets them; `isActive` must then read the choice back from the file.
            Field field = Panoramas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("active") ? null : false);
        }
        assertTrue(Panoramas.isActive(pano), "the choice wasn't read back");
        for (int round = 0; round < 3; round++) { // as the editor's Save does, checked every frame meanwhile
            CompletableFuture<Void> save = CompletableFuture.runAsync(() -> {
                try {
                    Panoramas.saveFaces(pano, faces);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            while (!save.isDone()) Panoramas.isActive(pano);
            // `join` rethrows any failure from the background save, wrapped as
            // `UncheckedIOException`.
            save.join();
            assertTrue(Panoramas.isActive(pano), "rewriting its faces lost the choice");
        }

        // With face 4 gone the panorama is incomplete: `active()` yields null and `listAll` leaves
        // it out, with no `setActive` call needed.
        assertTrue(Panoramas.face(pano, 4).delete());
        assertNull(Panoramas.active());
        assertEquals(List.of(), Panoramas.listAll());
        Panoramas.setActive(null);
        // Clearing the choice deletes the config file.
        assertFalse(config.exists());
    }
}
