/*
 * Runs a one-time startup step that hands the loaded mod list to ModNamespaceIndex and keeps its
 * size for detectedMods. When the furia.profile system property is true and Flight Recorder is
 * available, it also writes a sorted list of mod ids and versions under logs and starts a disk
 * recording of allocation samples and heap and garbage collection events in the same folder. Every
 * exception or linkage error is swallowed, so startup carries on whatever fails.
 */
package com.alrotro.furiamemory.optimization;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

public final class AdaptiveEngine {
    /**
     * Read and written only under the class lock in initialize; it is set before any work, so a
     * call that fails part-way is never repeated.
     */
    private static boolean initialized;
    /**
     * Volatile so detectedMods can read the count without the lock; it stays 0 until initialize
     * gets past the ModNamespaceIndex install.
     */
    private static volatile int detected;

    private AdaptiveEngine() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            final List<IModInfo> mods = ModList.get().getMods();
            ModNamespaceIndex.install(mods);
            detected = mods.size();
            if (!Boolean.getBoolean("furia.profile") || !FlightRecorder.isAvailable()) {
                return;
            }
            final Path logs = Path.of("logs");
            Files.createDirectories(logs);
            final List<String> inventory = new ArrayList<>();
            for (final IModInfo mod : mods) {
                String version = "unknown";
                try {
                    // getVersion is looked up reflectively; if the lookup or the call fails, the
                    // entry keeps the text unknown.
                    version = String.valueOf(IModInfo.class.getMethod("getVersion").invoke(mod));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
                inventory.add(mod.getModId() + '\t' + version);
            }
            Collections.sort(inventory);
            Files.write(logs.resolve("furia-profile-mods.txt"), inventory);
            final Recording recording = new Recording();
            try {
                recording.setName("Furia local memory profile");
                recording.setToDisk(true);
                // Caps the recording's on-disk data at 32 MiB (33,554,432 bytes).
                recording.setMaxSize(32L * 1024L * 1024L);
                recording.enable("jdk.ObjectAllocationSample").withStackTrace();
                recording.enable("jdk.GCHeapSummary");
                recording.enable("jdk.GarbageCollection");
                if (Boolean.getBoolean("furia.profile.leaks")) {
                    // Old-object sampling is added only when furia.profile.leaks is also true.
                    recording.enable("jdk.OldObjectSample").withStackTrace();
                }
                // The recording ends by itself after five minutes.
                recording.setDuration(Duration.ofMinutes(5));
                recording.setDestination(logs.resolve("furia-profile.jfr"));
                recording.start();
            } catch (final Exception | LinkageError exception) {
                // Releases the recording if any configuration step or start fails.
                recording.close();
            }
        } catch (final Exception | LinkageError exception) {
        }
    }

    public static int detectedMods() {
        return detected;
    }
}
