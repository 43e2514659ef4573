// Part of the stand-in for Fabric Loader's launcher (not the real loader): finds every
// fabric.mod.json on the class path, answers FabricLoader.isModLoaded with their ids, creates the
// stand-in game, calls each client entrypoint, then runs the game loop on the main thread, driven
// by the player's input lines on stdin (see Player).
package stubhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLInit;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        File gameDir = new File("run");
        BufferedImage frame = null;
        int width = 1280, height = 720, guiScale = 2;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--gameDir" -> gameDir = new File(value);
                case "--frame" -> {
                    // An unset Maven property arrives as "${frame}".
                    if (!value.isBlank() && !value.startsWith("$") && !value.equals("none")) {
                        frame = ImageIO.read(new File(value));
                        if (frame == null) throw new IllegalArgumentException("Not an image: " + value);
                    }
                }
                case "--width" -> width = Integer.parseInt(value);
                case "--height" -> height = Integer.parseInt(value);
                case "--guiScale" -> guiScale = Integer.parseInt(value);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        gameDir.mkdirs();
        Minecraft mc = start(gameDir, frame, width, height, guiScale);
        new Player(mc).run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.exit(0);
    }

    /** Creates the game, loads the mods and shows the title screen, as the game starts. */
    public static Minecraft start(File gameDir, BufferedImage frame, int width, int height, int guiScale) throws Exception {
        KeyboardHandler.sdlVideo = initSdlVideo();
        Minecraft mc = new Minecraft(gameDir.getAbsoluteFile(), frame, width, height, guiScale, 0);
        List<String> entrypoints = new ArrayList<>();
        Set<String> ids = new HashSet<>(Set.of("minecraft", "fabricloader", "fabric-api", "java"));
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                ids.add(mod.get("id").getAsString());
                JsonObject points = mod.getAsJsonObject("entrypoints");
                if (points != null && points.has("client")) {
                    for (JsonElement e : points.getAsJsonArray("client")) entrypoints.add(e.getAsString());
                }
            }
        }
        // OneConfig is a mod of its own; its stand-in counts as installed while it is on the class path.
        if (ClassLoader.getSystemResource("org/polyfrost/oneconfig/api/config/v1/Config.class") != null
                && !"false".equals(System.getProperty("stub.oneconfig"))) {
            ids.add("oneconfigv1");
        }
        FabricLoader.modIds = Set.copyOf(ids);
        for (String name : entrypoints) {
            ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        mc.gui.setScreen(null);
        return mc;
    }

    private static boolean initSdlVideo() {
        if (System.getenv("DISPLAY") == null) return false;
        try {
            SDLHints.SDL_SetHint(SDLHints.SDL_HINT_VIDEO_DRIVER, "x11");
            return SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO);
        } catch (Throwable t) {
            Minecraft.LOGGER.warn("SDL video unavailable", t);
            return false;
        }
    }
}
