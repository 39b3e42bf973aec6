/*
 * Runs the NeoForge host with one scripted session and checks its printed output. The script
 * cleans twice from the Status tab, edits Tuning and Cleanup and saves, then reopens, edits and
 * cancels. Saving must write both the properties file and the TOML.
 */
package com.alrotro.furiamemory.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import standin.NeoHostRun;

/** N2: SettingsScreen tabs, Clean (result line, then the cooldown), Save into both files, Cancel. */
class NeoSettingsScreenTest {
    @Test
    void cleanSaveAndCancel() throws Exception {
        // Both files are deleted so the session starts from defaults and Save must create each of
        // them.
        Path port = Paths.get("config", "furiamemory-port.properties"), common = Paths.get("config", "furiamemory-common.toml");
        Files.deleteIfExists(port);
        Files.deleteIfExists(common);
        String out = NeoHostRun.run(new String[0],
                "key key.furiamemory.settings", "tick 1", "click Status", "click Clean", "show", "click Clean", "show",
                "click Tuning", "slide Min hit rate 0.5", "click Cleanup", "click Automatic", "click Save", "tick 1",
                "key key.furiamemory.settings", "tick 1", "click Tuning", "slide Min hit rate 1", "click Cancel", "tick 1");
        assertTrue(out.contains("[Status] (inactive)"), out);
        // && binds tighter than ||, so this passes with a Clean line ending in MiB (GC) or with
        // the GC-not-confirmed message.
        assertTrue(out.contains("Clean: ") && out.contains("MiB (GC)") || out.contains("GC not confirmed; see latest.log"), out);
        // The second Clean right after the first is refused with the 30-second default cooldown.
        assertTrue(out.contains("Cleanup cooldown: 30s"), out);
        assertTrue(out.contains("[Min hit rate: 50%]"), out);
        // The click log shows the label as it was before the click; the saved
        // autoCleanEnabled=true shows the toggle turned on.
        assertTrue(out.contains("Clicked [Automatic cleanup: OFF]"), out);
        assertTrue(out.contains("Clicked [Save]\n[NeoHost] 1 ticks (paused=false, singleplayer=false), screen: none"), out);
        assertTrue(out.contains("Clicked [Cancel]\n[NeoHost] 1 ticks (paused=false, singleplayer=false), screen: none"), out);
        // Cancel dropped the 99 % edit.
        assertTrue(out.contains("[Min hit rate: 99%]"), out);
        // The properties file writes key=value without spaces, while the TOML puts spaces around
        // the equals sign.
        String saved = Files.readString(port);
        assertTrue(saved.contains("minHitRatePercent=50") && saved.contains("autoCleanEnabled=true"), saved);
        assertTrue(Files.readString(common).contains("minHitRatePercent = 50"));
    }
}
