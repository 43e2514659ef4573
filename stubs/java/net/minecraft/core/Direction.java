// Stand-in for the game's Direction (not the game's code): the horizontal facings.
package net.minecraft.core;

public enum Direction {
    SOUTH, WEST, NORTH, EAST;

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The facing for a yaw in degrees, as the game rounds it. */
    public static Direction fromYRot(double yaw) {
        return values()[Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4)];
    }
}
