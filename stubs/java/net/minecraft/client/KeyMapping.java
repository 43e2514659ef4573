// Stand-in for the game's KeyMapping (not the game's code): a named key that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    public record Category(Identifier id) {
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
    }

    /** Every registered mapping (Fabric's KeyMappingHelper adds to this). */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A key press reaching the game with no screen open. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clickCount++;
    }
}
