/*
 * Registers the common config and, on the client dist only, the client setup. On common setup it
 * logs the side, the compatibility summary and the maximum heap, applies heap return only if its
 * state is still NOT_APPLIED, and then starts the adaptive engine and the background cleaner in
 * that order.
 */
package com.alrotro.furiamemory;

import com.alrotro.furiamemory.client.FuriaClientSetup;
import com.alrotro.furiamemory.optimization.AdaptiveEngine;
import com.alrotro.furiamemory.optimization.ModCompat;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FuriaMemory mod entry point.
 *
 * Common setup only: the optimization services are server-safe. Client setup
 * runs only on the client dist, so a Dedicated Server never loads client classes.
 */
@Mod(FuriaMemoryMod.MODID)
public final class FuriaMemoryMod {

    public static final String MODID = "furiamemory";
    private static final Logger LOGGER = LogManager.getLogger("furiamemory");

    public FuriaMemoryMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Referencing FuriaConfig.SPEC here runs FuriaConfig's static block; registering in the
        // constructor lets Forge load the file and post the Loading event that syncs the fields.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FuriaConfig.SPEC, "furiamemory-common.toml");

        modBus.addListener(this::onCommonSetup);
        // The dist check keeps FuriaClientSetup from being loaded on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            FuriaClientSetup.init(modBus);
        }
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        String side = FMLEnvironment.dist == Dist.DEDICATED_SERVER ? "dedicated server" : "game client";
        LOGGER.info("[FuriaMemory] Initialized on a {}. Compatibility: {}", side, ModCompat.describe());
        LOGGER.info("[FuriaMemory] Max JVM heap: {} MB", MemoryManager.maxHeapMB());
        // Apply runs here only while the state is NOT_APPLIED, for instance when no config sync
        // has called it yet.
        if (HeapReturn.status().state() == HeapReturn.State.NOT_APPLIED) {
            HeapReturn.apply();
        }
        AdaptiveEngine.initialize();
        // start() returns early once its executor exists, so a repeated setup does not create a
        // second thread.
        AutoCleaner.start();
    }
}
