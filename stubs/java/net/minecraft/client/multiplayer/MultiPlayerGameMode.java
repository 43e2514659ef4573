// Stand-in for the game's MultiPlayerGameMode (not the game's code).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    public GameType playerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return playerMode;
    }
}
