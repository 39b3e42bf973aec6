/*
 * Client initializer that hands startup to a version-specific ClientModInitializer from
 * VersionRouter, and logs any failure instead of throwing, so client startup goes on.
 */
package com.alrotro.furiamemory.port;

import net.fabricmc.api.ClientModInitializer;

public final class PortKeybinds implements ClientModInitializer {
    @Override 
    public void onInitializeClient() {
        try {
            VersionRouter.create("PortKeybinds", ClientModInitializer.class).onInitializeClient();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            VersionRouter.log(e);
        }
    }
}
