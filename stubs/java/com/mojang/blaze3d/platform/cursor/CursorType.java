// Stand-in for the game's CursorType (not the game's code).
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {}
