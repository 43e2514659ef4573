// Stand-in for OneConfig's HudManager (not OneConfig's code): keeps registered HUDs and draws each
// text HUD's line every frame at its position.
package org.polyfrost.oneconfig.api.hud.v1;

import kotlin.Pair;

import net.minecraft.client.Minecraft;

public final class HudManager {
    public static final HudManager INSTANCE = new HudManager();
    public boolean editing;

    public boolean isEditing() {
        return editing;
    }

    public static void register(Hud hud, String modId, String icon) {
        if (!(hud instanceof TextHud text) || !hud.showByDefault()) return;
        Minecraft.getInstance().gui.layers.add((g, tracker) -> {
            String line = text.line();
            if (text.isHidden() || line.isEmpty()) return;
            Pair<Float, Float> at = hud.defaultPosition();
            g.text(Minecraft.getInstance().font, line, Math.round(at.getFirst()), Math.round(at.getSecond()), -1, true);
        });
    }
}
