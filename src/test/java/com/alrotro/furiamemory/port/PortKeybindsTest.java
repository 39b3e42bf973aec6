/*
 * Runs the client entry point PortKeybinds on each supported 26.x version and presses its two keys
 * through client ticks. Results are read from a handler added to the FuriaMemory logger. The
 * settings key must open that version's own screen class. The clean key must log nothing while a
 * screen is open and log a MiB line once it is closed. An unsupported version must only log, and a
 * paused singleplayer game must be cleaned exactly once after three seconds. Cleanup is started
 * once with a zero cooldown, so repeated cleans are not refused.
 */
package com.alrotro.furiamemory.port;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** B3 and B6: the client entry point on each 26.x version, its keys and the pause cleanup on its tick. */
class PortKeybindsTest {
    /**
     * Copy-on-write, so the handler can add lines while a test streams over the list without a
     * concurrent-modification error.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final Logger FURIA = Logger.getLogger("FuriaMemory");
    @TempDir
    static Path config;

    @BeforeAll
    static void capture() {
        // Level.ALL lets records below the default INFO level reach the handler too.
        FURIA.setLevel(Level.ALL);
        FURIA.addHandler(new Handler() {
            // Each line is stored as source class plus message, so a test can tell which version's
            // class logged it.
            @Override public void publish(LogRecord record) { LOG.add(record.getSourceClassName() + ": " + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        Cleanup.start(config);
        // A zero cooldown lets every clean in every test run instead of being refused.
        Cleanup.applySettings(false, 0, 0, 0);
    }

    private static void tick() {
        // A key press only takes effect when the end-of-tick handlers run, so each press is
        // followed by a tick.
        ClientTickEvents.END_CLIENT_TICK.each(handler -> handler.onEndTick(Minecraft.getInstance()));
    }

    @Test
    void settingsKeyOpensTheScreenAndCleanKeyCleansOnEachVersion() {
        Minecraft client = Minecraft.getInstance();
        for (String version : new String[]{"26.1", "26.2.1", "26.3"}) {
            FabricLoader.getInstance().addMod("minecraft", version);
            // Each initialisation appends two mappings, settings then clean, so the new ones are
            // found from the size before it.
            int before = KeyMappingHelper.MAPPINGS.size();
            new PortKeybinds().onInitializeClient();
            KeyMapping settings = KeyMappingHelper.MAPPINGS.get(before), clean = KeyMappingHelper.MAPPINGS.get(before + 1);
            settings.standinPress();
            tick();
            // Takes the minor digit of the version; for example, 26.2.1 gives '2' and so V262.
            String variant = "V26" + version.charAt(3);
            assertEquals("PortScreen" + variant, client.screen.getClass().getSimpleName());
            LOG.clear();
            clean.standinPress();
            tick();
            // While the settings screen is open, the clean key logs nothing from any PortKeybinds
            // class.
            assertTrue(LOG.stream().noneMatch(line -> line.contains("PortKeybinds")), "a screen is open: " + LOG);
            client.setScreen(null);
            clean.standinPress();
            tick();
            // With the screen closed, the version's class, for example PortKeybindsV262, logs a
            // line containing MiB.
            assertTrue(LOG.stream().anyMatch(line -> line.startsWith(PortKeybinds.class.getName() + variant + ": ") && line.contains(" MiB")), LOG.toString());
        }
    }

    @Test
    void anUnsupportedVersionIsLoggedNotThrown() {
        FabricLoader.getInstance().addMod("minecraft", "26.1-pre1");
        int before = KeyMappingHelper.MAPPINGS.size();
        LOG.clear();
        assertDoesNotThrow(() -> new PortKeybinds().onInitializeClient());
        // A rejected version adds no key mappings.
        assertEquals(before, KeyMappingHelper.MAPPINGS.size());
        assertTrue(LOG.toString().contains("Optional client feature unavailable on this Minecraft version"), LOG.toString());
    }

    @Test
    void aPausedSingleplayerGameIsCleanedOnceAfterThreeSeconds() throws InterruptedException {
        FabricLoader.getInstance().addMod("minecraft", "26.1");
        new PortKeybinds().onInitializeClient();
        Minecraft client = Minecraft.getInstance();
        client.standinSingleplayerServer = new IntegratedServer();
        client.standinPaused = true;
        LOG.clear();
        tick();
        // Right after pausing, nothing is logged.
        assertTrue(LOG.isEmpty(), LOG.toString());
        // Slightly over three seconds, then two ticks; the count of exactly one line shows the
        // second tick does not clean again.
        Thread.sleep(3_100L);
        tick();
        tick();
        assertEquals(1, LOG.stream().filter(line -> line.endsWith("Pause clean completed; see Clean report")).count(), LOG.toString());
        // The client instance is shared, so unpausing keeps the pause from affecting later ticks.
        client.standinPaused = false;
    }
}
