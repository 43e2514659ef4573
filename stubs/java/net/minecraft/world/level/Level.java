// Stand-in for the game's Level (not the game's code): a dimension, a biome, the clock and weather.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Always the overworld, plains at every position; clock and weather come from public fields.
 */
public abstract class Level {
    public long clockTime = 1000;
    public boolean raining;
    public boolean thundering;

    public ResourceKey<Level> dimension() {
        return new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return new Holder<>(new ResourceKey<>(Identifier.withDefaultNamespace("plains")));
    }

    public long getOverworldClockTime() {
        return clockTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }
}
