/*
 * Mod initializer that starts Cleanup with the config directory, registers Commands on each
 * command registration, and starts WeakCacheMaintenance.
 */
package com.alrotro.furiamemory.port;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;

public final class Entrypoint implements ModInitializer{@Override public void onInitialize(){Cleanup.start(FabricLoader.getInstance().getConfigDir());CommandRegistrationCallback.EVENT.register((dispatcher,context,selection)->Commands.register(dispatcher));WeakCacheMaintenance.start();}}
