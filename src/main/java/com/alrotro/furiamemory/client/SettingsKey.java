/*
 * Registers a client key mapping for the settings screen and, at the end of each client tick,
 * drives the pause cleanup and opens the screen when the key was pressed. The mapping is
 * registered on the mod event bus, while the nested Tick subscriber listens on the game bus.
 */
package com.alrotro.furiamemory.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "furiamemory", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SettingsKey {
	/**
	 * A key code of -1 gives the mapping no default key.
	 */
	private static final KeyMapping KEY = new KeyMapping(
			"key.furiamemory.settings", -1, "key.categories.furiamemory");

	@SubscribeEvent public static void register(RegisterKeyMappingsEvent event) { event.register(KEY); }

	@EventBusSubscriber(modid = "furiamemory", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
	public static final class Tick {
		@SubscribeEvent public static void tick(ClientTickEvent.Post event) {
			Minecraft client = Minecraft.getInstance();
			PauseCleanup.tick(client.isPaused(), client.hasSingleplayerServer());
			// Every queued click is consumed, so presses made while another screen is open are
			// dropped rather than kept.
			while (KEY.consumeClick()) {
				// Only open the settings when no other screen is showing.
				if (client.screen == null) client.setScreen(new SettingsScreen(null));
			}
		}
	}
}
