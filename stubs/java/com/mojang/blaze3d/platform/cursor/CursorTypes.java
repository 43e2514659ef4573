// Stand-in for the game's stock cursor shapes (not the game's code).
package com.mojang.blaze3d.platform.cursor;

public final class CursorTypes {
    /**
     * Each holds only a name, and no system cursor is made.
     */
    public static final CursorType ARROW = new CursorType("arrow");
    public static final CursorType IBEAM = new CursorType("ibeam");
    public static final CursorType CROSSHAIR = new CursorType("crosshair");
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");
    public static final CursorType RESIZE_EW = new CursorType("resize_ew");
    public static final CursorType RESIZE_ALL = new CursorType("resize_all");

    private CursorTypes() {}
}
