// Stand-in for OneConfig's Config (not OneConfig's code): the annotated static fields of a settings
// page are read from config/<file> (JSON) in the game directory and written back, so a user sets
// options by editing that file.
package org.polyfrost.oneconfig.api.config.v1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.polyfrost.oneconfig.api.config.v1.annotations.Dropdown;
import org.polyfrost.oneconfig.api.config.v1.annotations.Slider;
import org.polyfrost.oneconfig.api.config.v1.annotations.Switch;
import org.polyfrost.oneconfig.api.config.v1.annotations.Text;

public abstract class Config {
    public enum Category { QOL, HUD, HYPIXEL, COMBAT, OTHER }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File file;
    /** Option name → the switch it depends on. */
    public final Map<String, String> dependencies = new LinkedHashMap<>();

    protected Config(String file, String icon, String title, Category category) {
        this.file = new File(new File(Minecraft.getInstance().gameDirectory, "config"), file);
        initialize(false);
    }

    protected void initialize(boolean byConfigManager) {
        load();
        save();
    }

    protected void addDependency(String option, String condition) {
        dependencies.put(option, condition);
    }

    private boolean isOption(Field field) {
        for (Class<? extends Annotation> type : java.util.List.of(Switch.class, Slider.class, Dropdown.class, Text.class)) {
            if (field.isAnnotationPresent(type)) return Modifier.isStatic(field.getModifiers());
        }
        return false;
    }

    /** Reads each option present in the file into its field; others keep their value. */
    public void load() {
        if (!file.isFile()) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Field field : getClass().getDeclaredFields()) {
                if (!isOption(field) || !json.has(field.getName())) continue;
                field.setAccessible(true);
                field.set(null, GSON.fromJson(json.get(field.getName()), field.getType()));
            }
        } catch (IOException | RuntimeException | IllegalAccessException e) {
            Minecraft.LOGGER.warn("Couldn't read {}", file, e);
        }
    }

    /** Writes every option's value to the file. */
    public void save() {
        JsonObject json = new JsonObject();
        try {
            for (Field field : getClass().getDeclaredFields()) {
                if (!isOption(field)) continue;
                field.setAccessible(true);
                json.add(field.getName(), GSON.toJsonTree(field.get(null), field.getType()));
            }
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException | IllegalAccessException e) {
            Minecraft.LOGGER.warn("Couldn't write {}", file, e);
        }
    }
}
