/*
 * Schedules one background job that first runs 60 seconds after start and then again 60 seconds
 * after each run ends. Each run records a memory sample, then runs three cache sweeps in a fixed
 * order.
 */
package com.alrotro.furiamemory.fabricport.optimization;

import com.alrotro.furiamemory.diagnostic.MemoryTrend;
import com.alrotro.furiamemory.fabricport.worldmemory.SmallMemory;
import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs periodic cache maintenance on a daemon thread every 60 seconds. */
public final class Maintenance {
    private static boolean started;

    public static synchronized void start() {
        // The flag is checked under the class lock, so repeated calls never schedule a second
        // executor.
        if (started) return;
        started = true;
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            var thread = new Thread(runnable, "Furia Memory maintenance");
            // A daemon thread, so the pending job does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(() -> {
            MemoryTrend.sample("Fabric");
            // An exception escaping the task would suppress all later runs, so runtime and linkage
            // errors from the sweeps are printed instead; the memory sample runs before this
            // guard.
            try {
                PortableCore.maintenance();
                SmallMemory.sweep();
                WorldMemory.sweepAxes();
            } catch (RuntimeException | LinkageError e) {
                System.err.println("[Furia Memory] Maintenance: " + e);
            }
        }, 60, 60, TimeUnit.SECONDS);
    }
}
