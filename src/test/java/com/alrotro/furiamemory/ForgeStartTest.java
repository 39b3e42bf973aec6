/*
 * Starts a dedicated server once for the whole class, with standard output captured. It checks
 * that the common config is written with its defaults and comments and that setup is logged. It
 * also checks that edits to the file take effect after a console line. Both tests share that
 * single start and the same TOML file.
 */
package com.alrotro.furiamemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrotro.furiamemory.optimization.AdaptiveEngine;

import standin.ForgeHost;

/** F1 start on a dedicated server and F2 the common config, through the stand-in Forge host. */
class ForgeStartTest {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final Path TOML = Path.of("config/furiamemory-common.toml");

    /**
     * The TOML is deleted so start must write the defaults, and stdout is redirected first so the
     * setup lines land in OUT.
     */
    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(TOML);
        System.setOut(new PrintStream(OUT, true));
        ForgeHost.start("server");
    }

    @Test
    void startWritesDefaultsWithCommentsAndLogsSetup() throws Exception {
        String toml = Files.readString(TOML);
        assertTrue(toml.contains("[tuning]"), toml);
        // The expected text includes the tab and newline layout of the written file, so any change
        // to that layout fails this check.
        assertTrue(toml.contains("#Minimum hit rate required to keep a pool active.\n\t#Range: 0 ~ 99\n\tminHitRatePercent = 25"), toml);
        String log = OUT.toString();
        assertTrue(log.contains("[FuriaMemory] Initialized on a dedicated server. Compatibility: no other optimization mod detected"), log);
        assertTrue(log.contains("[FuriaMemory] Max JVM heap: " + MemoryManager.maxHeapMB() + " MB"), log);
        assertEquals(3, AdaptiveEngine.detectedMods());
        // The auto-clean worker is found by its thread name, so renaming that thread breaks this
        // check.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("FuriaMemory-AutoClean")));
    }

    @Test
    void editedValuesTakeEffectOnReloading() throws Exception {
        // If the default lines differ from these strings, replace changes nothing and both
        // assertions below fail.
        Files.writeString(TOML, Files.readString(TOML).replace("cleanCooldownSeconds = 30", "cleanCooldownSeconds = 7")
                .replace("autoCleanEnabled = false", "autoCleanEnabled = true"));
        ForgeHost.line("");
        assertEquals(7, FuriaConfig.cleanCooldownSeconds);
        assertTrue(FuriaConfig.autoCleanEnabled);
    }
}
