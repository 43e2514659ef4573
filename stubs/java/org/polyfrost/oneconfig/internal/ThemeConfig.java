// Stand-in for OneConfig's theme settings (not OneConfig's code): the theme name and accent colour,
// read from config/oneconfig-theme.json in the game directory ({"activeTheme": "light",
// "accentColor": "#3B82F6"}), so a user picks them by editing that file.
package org.polyfrost.oneconfig.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;

public final class ThemeConfig {
    public record Color(int getArgb) {}

    public static String activeTheme = "dark";
    public static Color accentColor = new Color(0xFF3B82F6);

    static {
        File file = new File(new File(Minecraft.getInstance().gameDirectory, "config"), "oneconfig-theme.json");
        if (file.isFile()) {
            try {
                JsonObject json = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("activeTheme")) activeTheme = json.get("activeTheme").getAsString();
                if (json.has("accentColor")) {
                    accentColor = new Color(0xFF000000 | Integer.parseInt(json.get("accentColor").getAsString().replace("#", ""), 16));
                }
            } catch (Exception e) {
                Minecraft.LOGGER.warn("Couldn't read {}", file, e);
            }
        }
    }

    private ThemeConfig() {}
}
