package com.alrotro.furiamemory.client;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Client-only wiring, called from the mod constructor on the client dist: keys, client tick,
 * client commands, the mods-list config screen and the resource-reload hook.
 */
public final class FuriaClientSetup {

    private FuriaClientSetup() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(FuriaKeybinds::registerKeys);
        modBus.addListener(FuriaClientSetup::registerReloadListener);
        MinecraftForge.EVENT_BUS.addListener(FuriaKeybinds::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(FuriaLab::registerCommands);
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new FuriaConfigScreen(parent)));
    }

    private static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // F3+T and resource pack changes rebuild the models, so the model caches start over.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                ClientMemoryOptimizations.clearAfterResourceReload());
    }
}
