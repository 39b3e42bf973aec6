/*
 * Joins a world and presses the clean key twice in one command, checking that the first press
 * resets caches and the second is refused by the cooldown, both as action-bar messages. It then
 * checks that the settings key opens the settings screen and that pressing it again while a screen
 * is open leaves that same screen in place.
 */
package com.alrotro.furiamemory.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import standin.ForgeClient;
import standin.ForgeHost;

/** F9: the clean key (action-bar message, cooldown) and the settings key (only when no screen is open). */
class FuriaKeybindsTest {

    @Test
    void cleanKeyReportsCleanThenCooldownAndSettingsKeyWaitsForNoScreen() throws Exception {
        // Deleting the config gives the default 30-second cooldown that the refusal message shows.
        Files.deleteIfExists(Path.of("config/furiamemory-common.toml"));
        ForgeHost.start("client");
        ForgeClient.command("join");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // The trailing 2 presses the key twice; the second press falls in the same second, so the
        // wait prints as exactly 30.
        ForgeClient.command("key key.furiamemory.clean 2");
        assertTrue(out.toString().contains("[action bar] Furia Memory: reset "), out.toString());
        assertTrue(out.toString().contains("[action bar] Furia Memory: wait 30 more second(s) before cleaning again."), out.toString());

        Minecraft mc = Minecraft.m_91087_();
        ForgeClient.command("key key.furiamemory.settings");
        Screen settings = mc.f_91080_;
        assertInstanceOf(FuriaConfigScreen.class, settings);
        ForgeClient.command("key key.furiamemory.settings");
        // Same object: the key neither replaced nor reopened the screen that was already open.
        assertSame(settings, mc.f_91080_);
        ForgeClient.command("close");
        ForgeClient.command("tick 3");
        assertSame(null, mc.f_91080_);
    }
}
