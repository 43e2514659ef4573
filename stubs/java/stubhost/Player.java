// The player's part of the stand-in host: reads one command a line and plays it into the game,
// which keeps running (20 ticks and frames a second) between commands.
//   key NAME|CODE   press and release, e.g. "key G", "key ctrl+Z", "key 59"
//   type TEXT       types the text
//   click X Y [BUTTON], drag X1 Y1 X2 Y2 [BUTTON], scroll X Y AMOUNT   (GUI coordinates;
//                   BUTTON left|middle|right or 1-3, may carry modifiers: "shift+left")
//   move X Y, tick [N], wait MS, world [NAME ADDRESS], title, pause, inventory, look, quit
package stubhost;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;

import org.lwjgl.sdl.SDLEvents;

public final class Player {
    private static final String END = "\u0000end";
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("enter", 40), Map.entry("esc", 41), Map.entry("escape", 41), Map.entry("backspace", 42),
            Map.entry("tab", 43), Map.entry("space", 44), Map.entry("minus", 45), Map.entry("equals", 46),
            Map.entry("leftbracket", 47), Map.entry("rightbracket", 48), Map.entry("delete", 76),
            Map.entry("home", 74), Map.entry("pageup", 75), Map.entry("end", 77), Map.entry("pagedown", 78),
            Map.entry("right", 79), Map.entry("left", 80), Map.entry("down", 81), Map.entry("up", 82));
    private static final Map<String, Integer> MODIFIERS = Map.of(
            "shift", KeyEvent.SHIFT & 1, "ctrl", KeyEvent.CTRL & 0x40, "alt", KeyEvent.ALT & 0x100);

    private final Minecraft mc;
    private long nextTick;

    public Player(Minecraft mc) {
        this.mc = mc;
    }

    /** Plays every line, keeping the game running between them, until quit or the end of input. */
    public void run(Reader input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(input)) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                Minecraft.LOGGER.warn("Input failed", e);
            }
            lines.add(END);
        }, "input");
        reader.setDaemon(true);
        reader.start();
        nextTick = System.nanoTime();
        mc.renderFrame();
        while (mc.running) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == END) break;
            if (line != null && !line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                try {
                    command(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                    Minecraft.LOGGER.warn("Command failed: {}", line, e);
                }
                mc.renderFrame();
            }
            step();
        }
        System.out.flush();
    }

    /** Runs the game for a moment: a tick every 50 ms, a frame each step. */
    private void step() {
        if (System.nanoTime() >= nextTick) {
            mc.tick();
            nextTick += 50_000_000L;
            if (System.nanoTime() > nextTick + 1_000_000_000L) nextTick = System.nanoTime();
            mc.renderFrame();
        }
        if (net.minecraft.client.KeyboardHandler.sdlVideo) SDLEvents.SDL_PumpEvents();
        mc.runTasks();
    }

    public void command(String line) {
        String[] a = line.split("\\s+");
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "key" -> {
                String[] parts = a[1].split("\\+");
                int mods = 0;
                for (int i = 0; i < parts.length - 1; i++) mods |= MODIFIERS.get(parts[i].toLowerCase(Locale.ROOT));
                KeyEvent event = new KeyEvent(keyCode(parts[parts.length - 1]), 0, mods);
                mc.keyboardHandler.keyPress(0, 1, event);
                mc.keyboardHandler.keyPress(0, 0, event);
            }
            case "type" -> line.substring(4).trim().codePoints()
                    .forEach(c -> mc.keyboardHandler.charTyped(0, new CharacterEvent(c, 0)));
            case "move" -> mc.mouseHandler.moveTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "click" -> {
                int[] button = button(a, 3);
                mc.mouseHandler.moveTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                mc.mouseHandler.press(button[0], button[1]);
                mc.renderFrame();
                mc.mouseHandler.release(button[0], button[1]);
            }
            case "drag" -> {
                int[] button = button(a, 5);
                double x1 = Double.parseDouble(a[1]), y1 = Double.parseDouble(a[2]);
                double x2 = Double.parseDouble(a[3]), y2 = Double.parseDouble(a[4]);
                mc.mouseHandler.moveTo(x1, y1);
                mc.mouseHandler.press(button[0], button[1]);
                for (int i = 1; i <= 8; i++) {
                    mc.renderFrame();
                    mc.mouseHandler.moveTo(x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
                }
                mc.renderFrame();
                mc.mouseHandler.release(button[0], button[1]);
            }
            case "scroll" -> {
                mc.mouseHandler.moveTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                mc.mouseHandler.scroll(Double.parseDouble(a[3]));
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    mc.tick();
                    mc.renderFrame();
                }
            }
            case "wait" -> {
                long end = System.nanoTime() + Long.parseLong(a[1]) * 1_000_000L;
                while (System.nanoTime() < end) {
                    step();
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            case "world" -> mc.loadWorld(a.length > 2 ? new ServerData(a[1], a[2]) : null);
            case "title" -> mc.leaveWorld();
            case "pause" -> mc.gui.setScreen(new PauseScreen());
            case "inventory" -> mc.gui.setScreen(new InventoryScreen());
            case "look" -> System.out.print(look());
            case "quit" -> mc.stop();
            default -> System.out.println("unknown command: " + a[0]);
        }
    }

    private static int keyCode(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.matches("\\d{2,3}")) return Integer.parseInt(key);
        if (key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z') return 4 + key.charAt(0) - 'a';
        if (key.length() == 1 && key.charAt(0) >= '1' && key.charAt(0) <= '9') return 30 + key.charAt(0) - '1';
        if (key.equals("0")) return 39;
        if (key.matches("f\\d{1,2}")) return 57 + Integer.parseInt(key.substring(1));
        Integer code = KEYS.get(key);
        if (code == null) throw new IllegalArgumentException("Unknown key " + name);
        return code;
    }

    /** The button (SDL: 1 left, 2 middle, 3 right) and modifiers from argument {@code index}. */
    private static int[] button(String[] a, int index) {
        if (a.length <= index) return new int[]{1, 0};
        String[] parts = a[index].toLowerCase(Locale.ROOT).split("\\+");
        int mods = 0;
        for (int i = 0; i < parts.length - 1; i++) mods |= MODIFIERS.get(parts[i]);
        int button = switch (parts[parts.length - 1]) {
            case "left", "1" -> 1;
            case "middle", "2" -> 2;
            case "right", "3" -> 3;
            default -> throw new IllegalArgumentException("Unknown button " + a[index]);
        };
        return new int[]{button, mods};
    }

    /** The open screen, the skybox, and the text drawn in the last frame with its GUI positions. */
    public String look() {
        Screen screen = mc.gui.screen();
        StringBuilder out = new StringBuilder();
        out.append("screen: ").append(screen == null ? "none (playing)" : screen.getClass().getSimpleName())
                .append(mc.gui.hud.isHidden() ? "  [hud hidden]" : "").append('\n');
        if (!mc.gameRenderer.panorama().lastDrawn.isEmpty() && screen != null) {
            out.append("  ").append(mc.gameRenderer.panorama().lastDrawn).append('\n');
        }
        GuiGraphicsExtractor g = mc.lastFrame;
        for (GuiGraphicsExtractor.DrawnText t : g.texts) {
            out.append("  ").append(t.x()).append(',').append(t.y()).append("  ").append(t.text()).append('\n');
        }
        return out.toString();
    }
}
