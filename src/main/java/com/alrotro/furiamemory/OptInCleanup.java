/*
 * Runs automatic cleanups with a collection while FuriaConfig enables them. A cleanup is triggered
 * either by a configured interval since the clock was last reset, or by heap use crossing a
 * percentage threshold. tick keeps the timing state in static fields and restarts the interval
 * clock whenever auto-clean is re-enabled or its interval or threshold changes. It then asks due
 * whether to call MemoryManager.forceCleanAndCollect.
 */
package com.alrotro.furiamemory;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

final class OptInCleanup {
    private static final Logger LOG = Logger.getLogger("furiamemory");
    /**
     * Minimum gap between pressure-triggered attempts once a first attempt has been made.
     */
    private static final long PRESSURE_SPACING = TimeUnit.MINUTES.toNanos(5L);

    private static boolean enabled;
    private static boolean attempted;
    private static long since;
    private static long lastAttempt;
    /**
     * Last seen config values; a change to either restarts the interval clock.
     */
    private static int previousInterval;
    private static int previousThreshold;

    static synchronized void tick() {
        try {
            if (!FuriaConfig.autoCleanEnabled) {
                OptInCleanup.enabled = false;
                return;
            }
            long now = System.nanoTime();
            int intervalMinutes = Math.max(0, FuriaConfig.cleanIntervalMinutes);
            int thresholdPercent = Math.max(0, FuriaConfig.cleanOnPercentage);
            // Turning auto-clean off clears enabled, so turning it back on restarts the interval
            // from that tick rather than firing at once.
            if (!OptInCleanup.enabled || OptInCleanup.previousInterval != intervalMinutes
                || OptInCleanup.previousThreshold != thresholdPercent) {
                OptInCleanup.enabled = true;
                OptInCleanup.since = now;
                OptInCleanup.previousInterval = intervalMinutes;
                OptInCleanup.previousThreshold = thresholdPercent;
            }
            Runtime runtime = Runtime.getRuntime();
            // Uses committed minus free over max, with max floored at 1 to avoid dividing by zero;
            // e.g. 3 GiB used of 4 GiB max gives 75.
            int heapPercent = (int) Math.min(100.0,
                100.0 * (runtime.totalMemory() - runtime.freeMemory()) / Math.max(1L, runtime.maxMemory()));
            // An interval or threshold of 0 turns that trigger off.
            boolean intervalDue = intervalMinutes > 0
                && now - OptInCleanup.since >= TimeUnit.MINUTES.toNanos(intervalMinutes);
            boolean pressureDue = thresholdPercent > 0 && heapPercent >= thresholdPercent;
            if (!due(now, OptInCleanup.lastAttempt, OptInCleanup.attempted, intervalDue, pressureDue, FuriaConfig.cleanCooldownSeconds)) {
                return;
            }
            if (!FuriaConfig.autoCleanEnabled) {
                return;
            }
            // The attempt is recorded before cleaning, so a skipped or throwing clean still counts
            // for the cooldown and pressure spacing.
            OptInCleanup.attempted = true;
            OptInCleanup.lastAttempt = now;
            MemoryManager.CleanResult result = MemoryManager.forceCleanAndCollect();
            if (!result.skippedByCooldown()) {
                OptInCleanup.since = System.nanoTime();
                // When both triggers hold, the log names the interval.
                LOG.info("[FuriaMemory] Auto clean (" + (intervalDue ? "interval" : "heap pressure")
                    + "): heap " + result.beforeMB() + " -> " + result.afterMB() + " MiB; "
                    + (result.gcEffective() ? "collection completed" : "collection not measured")
                    + (result.note() == null ? "" : "; " + result.note()));
            } else {
                // A cooldown skip still restarts the interval clock, from this tick's start.
                OptInCleanup.since = now;
            }
        } catch (RuntimeException | LinkageError exception) {
            LOG.warning("[FuriaMemory] Auto clean failed: " + exception);
        }
    }

    /**
     * Never fires within the cooldown of the last attempt. Past that, the interval always fires.
     * Pressure also needs 5 minutes since the last attempt, unless no attempt has been made yet.
     * Example: cooldown 60 s and last attempt 2 min ago means the interval fires but pressure
     * waits.
     */
    static boolean due(long now, long lastAttempt, boolean attempted, boolean intervalDue,
                       boolean pressureDue, int cooldownSeconds) {
        long cooldownSpacing = TimeUnit.SECONDS.toNanos(Math.max(0, cooldownSeconds));
        if (attempted && now - lastAttempt < cooldownSpacing) {
            return false;
        }
        return intervalDue || pressureDue && (!attempted || now - lastAttempt >= PRESSURE_SPACING);
    }
}
