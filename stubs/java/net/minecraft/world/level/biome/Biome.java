// Stand-in for the game's Biome (not the game's code).
package net.minecraft.world.level.biome;

public final class Biome {}
