// Stand-in for Minecraft's SharedConstants (not the game's code).
package net.minecraft;

public final class SharedConstants {
    public record Version(String name) {}

    private static final Version CURRENT = new Version("stand-in");

    private SharedConstants() {}

    public static Version getCurrentVersion() {
        return CURRENT;
    }
}
