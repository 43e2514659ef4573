// Stand-in for the game's integrated (singleplayer) server (not the game's code): its world name.
package net.minecraft.client.server;

public class IntegratedServer {
    public record WorldData(String getLevelName) {}

    private final WorldData worldData;

    public IntegratedServer(String levelName) {
        this.worldData = new WorldData(levelName);
    }

    public WorldData getWorldData() {
        return worldData;
    }
}
