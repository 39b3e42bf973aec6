package com.alrotro.furiamemory.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;

import org.junit.jupiter.api.Test;

import standin.ForgeHost;

/** F16: the diagnostics the two system properties switch on, from the Forge host's start. */
class FuriaDiagnosticsTest {
    @Test
    void profileAndStartupTraceWriteTheirFiles() throws Exception {
        Path mods = Path.of("logs", "furia-profile-mods.txt");
        Path trace = Path.of("logs", "furia-startup-memory.csv");
        Files.deleteIfExists(mods);
        // Stale files are removed first, so the reads below prove that this start wrote them.
        Files.deleteIfExists(trace);
        System.setProperty("furia.profile", "true");
        System.setProperty("furia.startup.trace", "true");
        ForgeHost.start("server", "--mods=spark");

        List<String> listed = Files.readAllLines(mods);
        // The mod passed on the command line is listed with version 0 next to furiamemory's own
        // version.
        assertTrue(listed.contains("spark\t0") && listed.contains("furiamemory\t1.2.2"), listed.toString());
        Recording profile = FlightRecorder.getFlightRecorder().getRecordings().stream()
                .filter(r -> r.getName().equals("Furia local memory profile")).findFirst().orElseThrow();
        assertEquals(RecordingState.RUNNING, profile.getState());
        profile.close();
        // The startup trace samples on its own thread, the first row right away.
        for (int i = 0; i < 50 && (!Files.exists(trace) || Files.readAllLines(trace).size() < 2); i++) Thread.sleep(100);
        // The wait above allows up to 50 polls of 100 ms, that is 5 s, for a header plus one row;
        // the first data row must have eight columns.
        List<String> rows = Files.readAllLines(trace);
        assertTrue(rows.get(0).startsWith("jvm_uptime_ms,heap_used_bytes") && rows.get(1).split(",").length == 8, rows.toString());
        ForgeHost.line("stop");
    }
}
