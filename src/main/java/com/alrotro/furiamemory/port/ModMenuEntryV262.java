/*
 * Mod Menu entry whose config screen factory builds a PortScreenV262 from the parent screen.
 */
package com.alrotro.furiamemory.port;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModMenuEntryV262 implements ModMenuApi {
    @Override public ConfigScreenFactory<?> getModConfigScreenFactory(){return PortScreenV262::new;}
}
