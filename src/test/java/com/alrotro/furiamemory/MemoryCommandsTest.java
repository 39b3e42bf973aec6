/*
 * Drives /furiamemory on a server-mode host by typing console lines and reading what they print to
 * standard output. All four tests share one host and one output buffer, both set up in start. The
 * run helper clears the buffer, feeds its lines in order and returns only what those lines
 * printed. Permission levels set with level lines stay on the shared host, so a test that lowers
 * the level puts it back before it ends.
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

import standin.ForgeHost;

/** F3-F5: /furiamemory on a dedicated server, typed on the stand-in host's console. */
class MemoryCommandsTest {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final Path TOML = Path.of("config/furiamemory-common.toml");

    @BeforeAll
    static void start() throws Exception {
        // Deleting the file first makes the host start from default settings, including the
        // 30-second clean cooldown that the cooldown test expects and later edits.
        Files.deleteIfExists(TOML);
        System.setOut(new PrintStream(OUT, true));
        ForgeHost.start("server");
    }

    private static String run(String... lines) throws Exception {
        // Clearing first keeps earlier commands' output out of the returned text.
        OUT.reset();
        for (String line : lines) {
            ForgeHost.line(line);
        }
        return OUT.toString();
    }

    @Test
    void usageNeedsLevelTwoOnDedicatedServer() throws Exception {
        assertEquals("[FuriaMemory] /furiamemory report | snapshot | clean", run("/furiamemory").trim());
        // At level 1 the command is not offered, so the console's last line is the generic parse
        // error.
        assertTrue(run("level 1", "furiamemory").endsWith("Unknown or incomplete command\n"));
        assertTrue(run("level 2", "furiamemory").contains("/furiamemory report | snapshot | clean"));
        // Puts the console back at level 4 so the other tests on this shared host keep their
        // permission.
        run("level 4");
    }

    @Test
    void cleanThenCooldownRefusalThenCleanGc() throws Exception {
        String first = run("furiamemory clean");
        assertTrue(first.contains("[FuriaMemory] Caches reset: ") && first.contains("No GC requested"), first);
        // The remaining wait prints as 29 or 30 depending on how far into the first second the
        // check runs, so the pattern accepts both, and it must be the only line printed.
        assertTrue(run("furiamemory clean gc").matches("(?s)\\[FuriaMemory] Wait (29|30) more second\\(s\\) before cleaning again\\.\n"));
        // Setting the cooldown to 0 in the saved file; the next clean succeeding shows the host
        // picked up the edit without a restart.
        Files.writeString(TOML, Files.readString(TOML).replace("cleanCooldownSeconds = 30", "cleanCooldownSeconds = 0"));
        String gc = run("furiamemory clean gc");
        assertTrue(gc.contains("[FuriaMemory] Caches reset: ") && gc.contains("Manual GC") && gc.contains("pauses the whole server"), gc);
    }

    @Test
    void snapshotBaselineThenDelta() throws Exception {
        String first = run("furiamemory snapshot");
        assertTrue(first.contains("[FuriaMemory] Heap: ") && first.contains("[FuriaMemory] Baseline snapshot saved."), first);
        String second = run("furiamemory snapshot");
        assertTrue(second.contains("[FuriaMemory] Delta since last snapshot: heap "), second);
    }

    @Test
    void reportHeaderAndFiveGroups() throws Exception {
        String report = run("furiamemory report");
        // The rendering group is fixed at not applicable here; every other group may be in any of
        // its three states.
        assertTrue(report.matches("=== Furia Memory - Status ===\n"
                + "  Text and name data: (active|partially active|not observed / inactive)\n"
                + "  Stored data: (active|partially active|not observed / inactive)\n"
                + "  World data: (active|partially active|not observed / inactive)\n"
                + "  Rendering data: not applicable\n"
                + "  Structure data: (active|partially active|not observed / inactive)\n"), report);
    }
}
