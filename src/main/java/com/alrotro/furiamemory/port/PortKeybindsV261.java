/*
 * Registers settings and clean key mappings in one shared category when the client starts, and
 * hooks tick to the end of each client tick. A tick runs pause maintenance and drains both click
 * queues. Only when no screen is open does it then run a cleanup and log its result, and open the
 * settings screen. Both static fields stay null if registration throws and are reset to null if
 * handling throws, which turns off key handling for all later ticks.
 */
package com.alrotro.furiamemory.port;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class PortKeybindsV261 implements ClientModInitializer {
    private static KeyMapping settings;
    private static KeyMapping clean;

    @Override
    public void onInitializeClient() {
        try {
            KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("furiamemory", "main")
            );
            settings = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.furiamemory.settings", InputConstants.Type.KEYSYM,
                -1, category
            ));
            clean = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.furiamemory.clean", InputConstants.Type.KEYSYM,
                -1, category
            ));
            // Registered last, so a failure while creating either mapping leaves no tick handler
            // at all.
            ClientTickEvents.END_CLIENT_TICK.register(PortKeybindsV261::tick);
        } catch (RuntimeException | LinkageError e) {
            Core.log("key registration", e);
        }
    }

    private static void tick(Minecraft minecraft) {
        // Placed before the null check, so pause maintenance keeps running even after key handling
        // has been turned off.
        PauseMaintenance.tick(minecraft);
        if (settings == null || clean == null) {
            return;
        }
        try {
            boolean openSettings = false;
            boolean cleanMemory = false;
            // Draining each queue folds any number of presses in one tick into one action; presses
            // made while a screen is open are dropped here, not deferred.
            while (settings.consumeClick()) {
                openSettings = true;
            }
            while (clean.consumeClick()) {
                cleanMemory = true;
            }
            if (minecraft.screen != null) {
                return;
            }
            if (cleanMemory) {
                System.getLogger("FuriaMemory").log(System.Logger.Level.INFO, Cleanup.clean());
            }
            if (openSettings) {
                PortScreenV261.open(new PortScreenV261(null));
            }
        } catch (RuntimeException | LinkageError e) {
            Core.log("key handling", e);
            settings = null;
            clean = null;
        }
    }
}
