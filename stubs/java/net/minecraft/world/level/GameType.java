// Stand-in for the game's GameType (not the game's code).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
