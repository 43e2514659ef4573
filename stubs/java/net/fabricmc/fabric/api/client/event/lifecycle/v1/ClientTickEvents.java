// Stand-in for Fabric API's ClientTickEvents (not Fabric's code).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public interface EndTick {
        void onEndTick(Minecraft client);
    }

    /**
     * Listeners join the game's endTick list directly, with no Fabric invoker.
     */
    public static final Event<EndTick> END_CLIENT_TICK =
            new Event<>(listener -> Minecraft.getInstance().endTick.add(listener::onEndTick));

    private ClientTickEvents() {}
}
