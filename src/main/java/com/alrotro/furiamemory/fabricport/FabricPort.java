/*
 * Common mod entry point; once Fabric calls onInitialize, it starts the Maintenance routine.
 */
package com.alrotro.furiamemory.fabricport;

import com.alrotro.furiamemory.fabricport.optimization.Maintenance;

import net.fabricmc.api.ModInitializer;

public final class FabricPort implements ModInitializer {
    @Override public void onInitialize() { Maintenance.start(); }
}
