// Stand-in for Minecraft's ChatFormatting (not the game's code).
package net.minecraft;

public enum ChatFormatting {
    BOLD
}
