// Stand-in for the game's BlockPos (not the game's code).
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {}
