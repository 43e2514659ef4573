// Stand-in for the game's Holder (not the game's code).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public record Holder<T>(ResourceKey<T> key) {
    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.of(key);
    }
}
