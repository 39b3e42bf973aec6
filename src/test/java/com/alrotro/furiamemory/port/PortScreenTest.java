/*
 * Opens the mod's settings screen the way Mod Menu does, through ModMenuEntry's factory over a
 * parent screen. Helper clicks and slider moves on labelled widgets drive it. The first test
 * checks the 26.2 screen class, its four tabs and a clean from Status, and that Save applies,
 * writes the interval and returns to the parent. The second starts Cleanup where the settings file
 * cannot be written. Save must then fail, keep the old settings and leave the screen open, and
 * Cancel must drop slider changes.
 */
package com.alrotro.furiamemory.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Screens;

/** B4: Mod Menu opens the settings screen over its mods list; Clean, Save and Cancel. */
class PortScreenTest {
    @TempDir
    static Path config;

    /**
     * The parent is shown first so the factory's screen opens over it; the screen the client ends
     * up showing is returned.
     */
    private static Screen open(Screen parent) {
        FabricLoader.getInstance().addMod("minecraft", "26.2");
        Minecraft.getInstance().setScreen(parent);
        Minecraft.getInstance().setScreen(new ModMenuEntry().getModConfigScreenFactory().create(parent));
        return Minecraft.getInstance().screen;
    }

    private static String shown(Screen screen) {
        return String.join("\n", Screens.lines(screen));
    }

    @Test
    void modMenuOpensTheFourTabsCleansAndSavesBackToTheParent() throws Exception {
        Cleanup.start(config);
        Screen parent = new Screen(Component.literal("Mods")) { };
        Screen screen = open(parent);
        assertEquals("PortScreenV262", screen.getClass().getSimpleName());
        // The tab row as rendered, with Cleanup marked inactive before any change.
        assertTrue(shown(screen).contains("[Tuning]   [Cleanup] (inactive)   [Status]   [Modules]"), shown(screen));
        Screens.click(screen, "Status");
        Screens.click(screen, "Clean");
        assertTrue(shown(screen).contains("GC "), shown(screen));
        Screens.click(screen, "Cleanup");
        Screens.click(screen, "Auto cache cleanup: OFF");
        // Half the slider gives the 720 minutes the saved file is checked for below; a full slide
        // shows 1440 in the second test.
        Screens.slide(screen, "Clean every", 0.5);
        Screens.click(screen, "Save");
        assertSame(parent, Minecraft.getInstance().screen);
        assertTrue(Cleanup.automatic());
        // Save writes the file into the directory given to Cleanup.start.
        assertTrue(Files.readString(config.resolve("furiamemory-port.properties")).contains("cleanIntervalMinutes=720"));
    }

    @Test
    void aFailedSaveKeepsTheOldSettingsAndTheScreenOpenAndCancelReturns() throws Exception {
        // Creates a directory at the settings file's own path and starts Cleanup on its parent, so
        // writing the settings file fails.
        Cleanup.start(Files.createDirectories(config.resolve("broken/furiamemory-port.properties")).getParent());
        Screen parent = new Screen(Component.literal("Mods")) { };
        Screen screen = open(parent);
        Screens.click(screen, "Auto cache cleanup: OFF");
        Screens.click(screen, "Save");
        assertSame(screen, Minecraft.getInstance().screen);
        assertTrue(shown(screen).contains("Config save failed."), shown(screen));
        assertFalse(Cleanup.automatic());
        // Kept so Cancel can be shown to leave the interval unchanged after the slider moved.
        int minutes = Cleanup.interval();
        assertTrue(Screens.slide(screen, "Clean every", 1.0).contains("1440"));
        Screens.click(screen, "Cancel");
        assertSame(parent, Minecraft.getInstance().screen);
        assertEquals(minutes, Cleanup.interval());
    }
}
