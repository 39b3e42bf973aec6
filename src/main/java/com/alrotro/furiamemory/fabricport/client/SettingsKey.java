/*
 * Client entry point that registers the settings key binding with key code -1. At the end of every
 * client tick it feeds client.method_1493() and client.method_1496() to PauseCleanup.tick.
 */
package com.alrotro.furiamemory.fabricport.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;

public final class SettingsKey implements ClientModInitializer {
    @Override public void onInitializeClient() {
        class_304 settingsBinding = KeyBindingHelper.registerKeyBinding(new class_304("key.furiamemory.settings", -1, "key.categories.furiamemory"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            PauseCleanup.tick(client.method_1493(), client.method_1496());
            while (settingsBinding.method_1436()) if (client.field_1755 == null) client.method_1507(new SettingsScreen(null));
        });
    }
}
