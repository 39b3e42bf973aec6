/*
 * Forwards client login and logout to WorldCycle and QuietCollection; the subscriber is registered
 * only on the client dist.
 */
package com.alrotro.furiamemory;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = FuriaMemoryMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientWorldEvents {

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        // On both events WorldCycle.transition runs before QuietCollection, with false passed on
        // login and true on logout.
        WorldCycle.transition("client_login", false);
        QuietCollection.login();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        WorldCycle.transition("client_logout", true);
        QuietCollection.logout();
    }
}
