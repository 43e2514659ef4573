// Stand-in for the game's NarrationElementOutput (not the game's code): narration is not spoken here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {}
