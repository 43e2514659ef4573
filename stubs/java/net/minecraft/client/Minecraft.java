// Stand-in for Minecraft's client (not the game's code): the game directory, window, frame, GUI,
// level and player, textures, the task queue run on the game thread, and one frame/tick at a time.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    public static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;

    public record User(String getName) {}

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable MultiPlayerGameMode gameMode;
    private @Nullable IntegratedServer singleplayerServer;
    private @Nullable ServerData currentServer;
    /** The picture the "world" renders: the --frame image, or a plain gradient. */
    public final BufferedImage frame;
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager;
    private final TextInputManager textInputManager = new TextInputManager();
    private final User user = new User("Player");
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    /** Tick listeners (Fabric's END_CLIENT_TICK) and what the game echoes to its player. */
    public final List<Consumer<Minecraft>> endTick = new ArrayList<>();
    public Consumer<String> echo = System.out::println;
    public boolean running = true;
    /** The last frame's drawing, for the launcher's {@code look}. */
    public GuiGraphicsExtractor lastFrame;

    public Minecraft(File gameDirectory, @Nullable BufferedImage frame, int width, int height, int guiScale, long windowHandle) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.frame = frame != null ? frame : gradient(width, height);
        this.window = new Window(width, height, guiScale, windowHandle);
        this.gameRenderer = new GameRenderer(this, width, height);
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.resourceManager = new ResourceManager(gameDirectory);
        this.lastFrame = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    private static BufferedImage gradient(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x80);
            }
        }
        return image;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    public User getUser() {
        return user;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public @Nullable ServerData getCurrentServer() {
        return currentServer;
    }

    /** Runs the task on the game thread: now when called on it, else at the next frame. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else tasks.add(task);
    }

    public void resizeGui() {
        if (gui.screen() != null) {
            gui.screen().resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Loads a singleplayer world (or joins {@code server} when given). */
    public void loadWorld(@Nullable ServerData server) {
        level = new ClientLevel();
        player = new LocalPlayer();
        gameMode = new MultiPlayerGameMode();
        currentServer = server;
        singleplayerServer = server == null ? new IntegratedServer("New World") : null;
        gui.setScreen(null);
    }

    public void loadWorld() {
        loadWorld(null);
    }

    public void leaveWorld() {
        level = null;
        player = null;
        gameMode = null;
        singleplayerServer = null;
        currentServer = null;
        gui.setScreen(null);
    }

    public void stop() {
        running = false;
    }

    /** Runs the queued tasks. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One game tick: the open screen's tick, then the end-of-tick listeners. */
    public void tick() {
        runTasks();
        if (gui.screen() != null) gui.screen().tick();
        for (Consumer<Minecraft> listener : List.copyOf(endTick)) listener.accept(this);
        runTasks();
    }

    /** One frame: the world, then the HUD and the open screen. */
    public void renderFrame() {
        runTasks();
        gameRenderer.render();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        gui.render(g, mouseHandler.guiX(), mouseHandler.guiY());
        lastFrame = g;
    }
}
