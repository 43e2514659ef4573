// Stand-in for the game's InputConstants (not the game's code).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYBOARD, MOUSE }

    private InputConstants() {}
}
