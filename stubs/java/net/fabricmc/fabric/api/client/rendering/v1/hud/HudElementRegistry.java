// Stand-in for Fabric API's HudElementRegistry (not Fabric's code): the stand-in HUD has only the
// chat layer's place, so elements are drawn in the order they are attached.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        Minecraft.getInstance().gui.layers.add(element::extractRenderState);
    }
}
