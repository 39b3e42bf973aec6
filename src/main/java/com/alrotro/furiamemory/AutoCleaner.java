package com.alrotro.furiamemory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Background scheduler for the maintenance pass.
 * <p>
 * Runs {@link Maintenance#tick()} every ten seconds on a daemon thread, never
 * on the game thread.
 */
public final class AutoCleaner {

    private static final Logger LOGGER = LogManager.getLogger("furiamemory");

    /** No more than one heap-based trigger per five minutes. */
    private static final long MIN_HEAP_TRIGGER_SPACING_MS = 5 * 60 * 1000L;

    private static ScheduledExecutorService executor;
    private static long lastCleanMs;
    private static long intervalBaseMs = System.currentTimeMillis();

    private AutoCleaner() {
    }

    /** Idempotent. Sampling and decisions live in {@link Maintenance}. */
    public static synchronized void start() {
        // Synchronized with this null check, repeated calls keep a single scheduler thread; later
        // calls return without changing the schedule.
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FuriaMemory-AutoClean");
            // A daemon thread never keeps the JVM alive once the game has shut down.
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, a slow pass never overlaps the next one; the first pass runs ten
        // seconds after start.
        executor.scheduleWithFixedDelay(AutoCleaner::tick, 10, 10, TimeUnit.SECONDS);
    }

    private static void tick() {
        // Under ScheduledExecutorService, an exception escaping this call cancels every later
        // pass.
        Maintenance.tick();
    }
}
