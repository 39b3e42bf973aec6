package com.alrotro.furiamemory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;

/**
 * Allocation trace of a world opening: with -Dfuria.world.trace=true, each opening starts a
 * two-minute JFR recording of sampled allocations (with stacks) to logs/furia-chunk-allocation.jfr,
 * next to the world memory CSV. A call while a recording still runs does nothing.
 */
public final class ChunkAllocationTrace {
    private static volatile Recording running;

    private ChunkAllocationTrace() {
    }

    public static void start() {
        // Cheap when off or already recording: one property read and one volatile read.
        if (!Boolean.getBoolean("furia.world.trace") || active(running)) {
            return;
        }
        synchronized (ChunkAllocationTrace.class) {
            if (active(running) || !FlightRecorder.isAvailable()) {
                return;
            }
            if (running != null) {
                running.close();
            }
            Recording recording = new Recording();
            try {
                Path logs = Path.of("logs");
                Files.createDirectories(logs);
                recording.setName("Furia chunk allocation trace");
                recording.setToDisk(true);
                recording.enable("jdk.ObjectAllocationSample").withStackTrace();
                recording.enable("jdk.GCHeapSummary");
                recording.setDuration(Duration.ofMinutes(2));
                recording.setDestination(logs.resolve("furia-chunk-allocation.jfr"));
                recording.start();
                running = recording;
            } catch (Exception | LinkageError e) {
                recording.close();
            }
        }
    }

    private static boolean active(Recording recording) {
        return recording != null
                && (recording.getState() == RecordingState.RUNNING || recording.getState() == RecordingState.DELAYED);
    }
}
