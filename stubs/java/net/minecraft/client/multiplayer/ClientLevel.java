// Stand-in for the game's ClientLevel (not the game's code).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {}
