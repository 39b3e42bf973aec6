package com.alrotro.furiamemory.fabricport.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.class_437;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.FabricHost;

/** A2: the settings key opens SettingsScreen only when no screen is open; a singleplayer pause cleans once per 120 s. */
class FabricSettingsKeyTest {
    @Test
    void settingsKeyAndPauseCleanup() throws Exception {
        FabricHost.start();
        Minecraft client = Minecraft.getInstance();
        FabricHost.command("key key.furiamemory.settings");
        FabricHost.command("tick");
        class_437 opened = client.field_1755;
        assertInstanceOf(SettingsScreen.class, opened);
        FabricHost.command("key key.furiamemory.settings");
        FabricHost.command("tick");
        // A screen is already open, so the second key press must not swap in a new SettingsScreen.
        assertSame(opened, client.field_1755);
        client.method_1507(null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            FabricHost.command("singleplayer on");
            FabricHost.command("paused on");
            FabricHost.command("tick 30");
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // the match count even when the text ends with a match.
            assertEquals(0, out.toString().split("\\[FuriaMemory\\] Fabric pause: ", -1).length - 1, "not before 3 s");
            FabricHost.command("tick 40");
            FabricHost.command("paused off");
            FabricHost.command("tick");
            FabricHost.command("paused on");
            // The second pause lasts 70 ticks, as long as the first, so it would qualify on time
            // alone; only the 120 s limit keeps it from logging again.
            FabricHost.command("tick 70");
        } finally {
            System.setOut(console);
        }
        String log = out.toString();
        assertEquals(1, log.split("\\[FuriaMemory\\] Fabric pause: GC ", -1).length - 1, log);
        // The pause prefix must occur once in total and that one line must be the GC line, so the
        // second pause printed no sweep line either.
        assertEquals(1, log.split("\\[FuriaMemory\\] Fabric pause: ", -1).length - 1, log);
    }
}
