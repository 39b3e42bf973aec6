/*
 * Starts a client host, opens the mods list and the mod's Config button, and checks that Cancel
 * returns to the very same mods-list screen object. It then fills the model-variant dedup cache
 * and checks that a resource reload empties it.
 */
package com.alrotro.furiamemory.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import standin.ForgeClient;
import standin.ForgeHost;

/** F8: what FuriaClientSetup joins: the mods-list config screen with its parent, and the resource-reload hook. */
class ForgeClientSetupTest {

    @Test
    void configButtonOpensTheScreenWithItsParentAndReloadClearsModelCaches() throws Exception {
        ForgeHost.start("client");
        Minecraft mc = Minecraft.m_91087_();
        ForgeClient.command("mods");
        // Kept so Cancel can be checked to return to this exact screen object, not just a screen
        // of the same type.
        Screen modsList = mc.f_91080_;
        ForgeClient.command("click Config furiamemory");
        assertInstanceOf(FuriaConfigScreen.class, mc.f_91080_);
        ForgeClient.command("click Cancel");
        assertEquals(modsList, mc.f_91080_);

        ClientMemoryOptimizations.deduplicateVariant("facing=north");
        // new String gives a distinct but equal instance, so this second call is the one counted
        // as a hit: 1.
        ClientMemoryOptimizations.deduplicateVariant(new String("facing=north"));
        assertEquals(1, ClientMemoryOptimizations.variantHits());
        // The reload resets both the hit count and the stored entries to 0.
        ForgeClient.command("reload");
        assertEquals(0, ClientMemoryOptimizations.variantHits());
        assertEquals(0, ClientMemoryOptimizations.variantEntries());
    }
}
