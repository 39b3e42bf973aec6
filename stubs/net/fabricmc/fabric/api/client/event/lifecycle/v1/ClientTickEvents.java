/* Stand-in for the Fabric API (not the real API): only the members this mod calls. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/**
 * The client is net.minecraft.client.Minecraft, which also carries the intermediary (class_310)
 * members, so 1.21.1 lambdas and 26.x handlers taking Minecraft both fit EndTick.
 */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
