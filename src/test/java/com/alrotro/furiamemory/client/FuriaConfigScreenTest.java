/*
 * Drives the settings screen with client commands and checks it through its rendered lines. Slider
 * and toggle edits show up on screen at once but reach FuriaConfig and the TOML file only through
 * Save. A second session edits a slider and cancels, and the test checks that neither the fields
 * nor the file bytes changed.
 */
package com.alrotro.furiamemory.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.alrotro.furiamemory.FuriaConfig;

import net.minecraft.client.Minecraft;
import standin.ForgeClient;
import standin.ForgeHost;
import standin.Screens;

/** F10: the settings screen's tabs, sliders, toggle, Clean now, Status scrolling, and Save versus Cancel. */
class FuriaConfigScreenTest {
    private static final Path TOML = Path.of("config/furiamemory-common.toml");

    /**
     * Removes the saved file after the class so later tests start from defaults again.
     */
    @AfterAll
    static void restoreDefaults() throws Exception {
        Files.deleteIfExists(TOML);
    }

    /**
     * Joins all rendered lines with newlines, so one contains check can span several consecutive
     * widgets.
     */
    private static String screen() {
        return String.join("\n", Screens.lines(Minecraft.m_91087_().f_91080_));
    }

    @Test
    void tabsEditAndSaveReachTheTomlWhileCancelChangesNothing() throws Exception {
        // Deleting first makes the screen open on default values, such as the 200000 vertex cap
        // shown after the Tuning edits.
        Files.deleteIfExists(TOML);
        ForgeHost.start("client");
        ForgeClient.command("key key.furiamemory.settings");
        assertTrue(screen().contains("[Modules] (inactive)   [Tuning]   [Cleanup]   [Status]"), screen());
        ForgeClient.command("click Tuning");
        // Slider position 0.5 on Min hit rate shows 50%; position 0 on Clean cooldown shows Off.
        ForgeClient.command("slide Min hit rate 0.5");
        ForgeClient.command("slide Clean cooldown 0");
        assertTrue(screen().contains("[Min hit rate: 50%]\n  [Vertex cache cap: 200000]\n  [Max string length: 256]\n  [Clean cooldown: Off]"), screen());
        ForgeClient.command("click Cleanup");
        ForgeClient.command("click Automatic cleanup + GC");
        // Position 1, the top end of this slider, shows 1440 min.
        ForgeClient.command("slide Clean every 1");
        assertTrue(screen().contains("[Automatic cleanup + GC: ON]\n  [Clean at used heap: 85%]\n  [Clean every: 1440 min]"), screen());

        ForgeClient.command("click Status");
        // The Status tab has nine lines with seven visible, so it starts at 1-7; scrolling by -1
        // moves the window one line on, to 2-8.
        assertTrue(screen().contains("Scroll 1-7/9"), screen());
        ForgeClient.command("scroll -1");
        assertTrue(screen().contains("  Live heap after last GC: ") && screen().contains("Scroll 2-8/9"), screen());
        ForgeClient.command("click Clean now");
        // Clean now adds a Reset result line to the Status tab.
        assertTrue(screen().contains("  Reset "), screen());

        ForgeClient.command("click Save");
        // Save closes the screen, leaving no screen open.
        assertEquals(null, Minecraft.m_91087_().f_91080_);
        assertEquals(50, FuriaConfig.minHitRatePercent);
        assertEquals(0, FuriaConfig.cleanCooldownSeconds);
        assertTrue(FuriaConfig.autoCleanEnabled);
        String saved = Files.readString(TOML);
        assertTrue(saved.contains("minHitRatePercent = 50") && saved.contains("cleanIntervalMinutes = 1440"), saved);

        ForgeClient.command("key key.furiamemory.settings");
        ForgeClient.command("click Tuning");
        ForgeClient.command("slide Min hit rate 1");
        ForgeClient.command("click Cancel");
        assertEquals(50, FuriaConfig.minHitRatePercent);
        // Cancel leaves the file byte-for-byte as saved and the field at 50, even though the
        // slider was moved to 1.
        assertEquals(saved, Files.readString(TOML));
        assertEquals(List.of("(no screen open)"), Screens.lines(Minecraft.m_91087_().f_91080_));
    }
}
