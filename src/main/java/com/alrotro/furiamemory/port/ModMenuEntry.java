/*
 * Mod Menu entry that asks VersionRouter for a version-specific ModMenuApi each time a config
 * screen is requested. If that lookup or the screen creation fails, the error is logged and the
 * parent screen is returned instead.
 */
package com.alrotro.furiamemory.port;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModMenuEntry implements ModMenuApi {
    @Override 
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return screen -> {
            try {
                return VersionRouter.create("ModMenuEntry", ModMenuApi.class).getModConfigScreenFactory().create(screen);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                VersionRouter.log(e);
                return screen;
            }
        };
    }
}
