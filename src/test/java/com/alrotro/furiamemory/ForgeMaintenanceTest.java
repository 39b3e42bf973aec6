/*
 * Starts a server through ForgeHost, switches on opt-in cleaning and then runs one
 * Maintenance.tick directly. That tick must write the runtime and heap-profile reports, consume a
 * profile request file, fire a heap-pressure clean and write the world memory CSV. Separate tests
 * check the spacing rules of OptInCleanup.due and that Maintenance.run logs a failing task only
 * once until it succeeds again. Log output is collected through a handler on the "furiamemory"
 * java.util.logging logger.
 */
package com.alrotro.furiamemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jdk.jfr.FlightRecorder;

import org.junit.jupiter.api.Test;

import standin.ForgeHost;

/** F6: one background maintenance pass (AutoCleaner runs Maintenance.tick every 10 s) after a server start. */
class ForgeMaintenanceTest {
    private static final Logger LOG = Logger.getLogger("furiamemory");
    /**
     * Shared by every test in the class and never cleared, so tests compare counts before and
     * after instead of expecting an empty log.
     */
    private static final StringBuilder LOGGED = new StringBuilder();

    static {
        // Attached in a static block, so the handler is in place once per class load, before any
        // test runs.
        LOG.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { LOGGED.append(record.getMessage()).append('\n'); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    @Test
    void maintenanceWritesReportsAndRunsOptInClean() throws Exception {
        Path toml = Path.of("config/furiamemory-common.toml");
        Path request = Path.of("config/furia-profile.request");
        Path runtime = Path.of("logs/furia-runtime.txt");
        Path profile = Path.of("logs/furia-heap-profile.txt");
        Path trace = Path.of("logs/furia-world-memory.csv");
        // Removed so that the checks below see only files this run writes.
        for (Path path : new Path[] {toml, runtime, profile, trace}) Files.deleteIfExists(path);
        // Set before the server starts, because ChunkAllocationTrace reads the property at each
        // world opening.
        System.setProperty("furia.world.trace", "true");
        ForgeHost.start("server");
        // Both opening transitions of the server start asked for the chunk allocation trace; one recording runs.
        assertEquals(1, FlightRecorder.getFlightRecorder().getRecordings().stream()
                .filter(recording -> recording.getName().equals("Furia chunk allocation trace")).count());
        // Turns auto clean on and drops the heap threshold to 1 percent. This only works if the
        // default text written at start matches these strings exactly.
        Files.writeString(toml, Files.readString(toml).replace("autoCleanEnabled = false", "autoCleanEnabled = true")
                .replace("cleanOnPercentage = 85", "cleanOnPercentage = 1"));
        // An empty console line lets the edited config take effect before the tick reads it.
        ForgeHost.line("");
        Files.createDirectories(request.getParent());
        // An empty file is enough to request a heap profile, and the tick deletes it once that
        // profile is written.
        Files.writeString(request, "");

        // Holds 2 % of the maximum heap, so the 1 % pressure trigger fires.
        byte[] load = new byte[(int) (Runtime.getRuntime().maxMemory() / 50)];
        // Called directly rather than waiting for the 10-second schedule, so the test stays
        // deterministic.
        Maintenance.tick();
        // Reading load after the tick keeps the array reachable, so it still counts toward the
        // used heap while the tick runs.
        assertTrue(load.length > 0);

        assertTrue(Files.readString(runtime).startsWith("Furia Memory RC16 | "));
        assertTrue(Files.readString(runtime).contains("Auto clean enabled: true; interval min: 30; threshold %: 1"));
        assertFalse(Files.exists(request));
        assertTrue(Files.readString(profile).startsWith("Furia Memory RC15 | "));
        // The captured log is passed as the failure message, so a miss shows everything that was
        // logged.
        assertTrue(LOGGED.toString().contains("[FuriaMemory] Auto clean (heap pressure): heap "), LOGGED.toString());
        String csv = Files.readString(trace);
        assertTrue(csv.startsWith("uptime_ms,cycle,phase,") && csv.contains(",server_started_event,"), csv);
    }

    @Test
    void optInCleanSpacing() {
        long now = TimeUnit.HOURS.toNanos(1);
        long minute = TimeUnit.MINUTES.toNanos(1);
        // Inside the cooldown nothing fires; past it the interval fires, pressure waits 5 minutes,
        // also with no cooldown.
        assertFalse(OptInCleanup.due(now, now - minute, true, true, true, 120));
        assertTrue(OptInCleanup.due(now, now - 3 * minute, true, true, false, 120));
        // With a cooldown of 0, the one minute since the last clean still falls short of the
        // 5-minute pressure spacing.
        assertFalse(OptInCleanup.due(now, now - minute, true, false, true, 0));
        assertTrue(OptInCleanup.due(now, now - 6 * minute, true, false, true, 120));
        // A last-clean time of 0 lies an hour before now, well past both the 120-second cooldown
        // and the 5-minute spacing.
        assertTrue(OptInCleanup.due(now, 0L, false, false, true, 120));
    }

    @Test
    void aFailingTaskIsLoggedOnceUntilItSucceedsAgain() {
        Runnable broken = () -> {
            throw new IllegalStateException("broken");
        };
        // A limit of -1 keeps trailing empty pieces, so the piece count is always occurrences plus
        // one, even when the log ends with the message.
        int before = LOGGED.toString().split("test task failed", -1).length;
        Maintenance.run(0b1000_0000, "test task", broken);
        // A second failure in a row adds no new log line.
        Maintenance.run(0b1000_0000, "test task", broken);
        assertEquals(before + 1, LOGGED.toString().split("test task failed", -1).length);
        // A successful run resets the logged state, so the next failure is reported again.
        Maintenance.run(0b1000_0000, "test task", () -> { });
        Maintenance.run(0b1000_0000, "test task", broken);
        assertEquals(before + 2, LOGGED.toString().split("test task failed", -1).length);
    }
}
