/*
 * Forwards Forge server lifecycle events to WorldCycle.transition: starting and started mark the
 * server side open, and stopped marks it closed, which releases the BlockPos pool if the client
 * side is also closed.
 */
package com.alrotro.furiamemory;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "furiamemory", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldEvents {
    @SubscribeEvent public static void starting(ServerStartingEvent event) {WorldCycle.transition("server_starting", false);}
    @SubscribeEvent public static void started(ServerStartedEvent event) {WorldCycle.transition("server_started", false);}
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {WorldCycle.transition("server_stopped", true);}
}
