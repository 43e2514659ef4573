// Stand-in for the game's MouseButtonInfo (not the game's code): an SDL mouse button and key modifiers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
