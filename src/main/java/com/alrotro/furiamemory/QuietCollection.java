/*
 * Requests a JVM garbage collection from the client tick only at quiet moments. A single Policy
 * instance tracks login and logout, how long the client has been continuously in a world or on the
 * menu, and when the summed ChunkActivity counters last changed. clientTick calls observe on every
 * tick and samples at most once per second while Policy reports pending work. It feeds sample the
 * heap figures and calls System.gc only when mode is nonzero and sample returns 1. completed then
 * records whether that collection shrank the committed heap.
 */
package com.alrotro.furiamemory;

/**
 * Idle collector driven by pause/menu transitions, free committed heap and enough elapsed time.
 * Only one request is permitted every two minutes.
 */
public final class QuietCollection {
    /**
     * Bytes per mebibyte; every heap threshold below is written as a count of these.
     */
    static final long MIB = 1024L * 1024L;
    /**
     * Nanoseconds per second, matching System.nanoTime units.
     */
    static final long SEC = 1_000_000_000L;
    private static final Policy policy = new Policy();
    /**
     * Together with nextSample, spaces samples one second apart; the first sample is never
     * delayed.
     */
    private static boolean sampleScheduled;
    private static long nextSample;
    /**
     * -1 means not yet read; readMode is consulted once and the result cached.
     */
    private static int mode = -1;

    private QuietCollection() {}

    public static void login() {policy.login(System.nanoTime());}
    public static void logout() {policy.logout(System.nanoTime());}

    public static void clientTick(boolean clientOpen, Object player, Object level) {
        try { long now = System.nanoTime(); boolean clientActive = clientOpen && player != null && level != null;
            // The deadline is compared by subtracting and testing the sign, so it still works if
            // nanoTime wraps.
            policy.observe(now, clientActive, player == null && level == null); if (!policy.pending() || sampleScheduled && now - nextSample < 0L) return;
            // The next deadline is set before the mode check, so even mode 0 only re-reaches this
            // point once per second.
            nextSample = now + SEC; sampleScheduled = true; if (mode < 0) mode = readMode(); if (mode == 0) return;
            // The sum is only compared for equality with the previous one, so a change in any
            // counter resets the idle timer in sample.
            long allocation = 0L; for (long value : ChunkActivity.snapshot()) allocation += value;
            Runtime runtime = Runtime.getRuntime(); long committed = runtime.totalMemory(); long free = runtime.freeMemory();
            if (policy.sample(now, clientActive, player != null, level != null, false, allocation, committed, free) == 1) {
                long startedAt = System.nanoTime();
                // completed runs in finally so lastCollection and the effectiveness flag update
                // even if System.gc throws.
                try {System.gc();} finally {long completedAt = System.nanoTime(); policy.completed(completedAt, runtime.totalMemory(), completedAt - startedAt);}
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    private static int readMode() {
        return 0;
    }

    /**
     * Holds all decision state; every method is synchronized, so reads from observe, sample and
     * completed see one consistent view.
     */
    static final class Policy {
        private boolean pauseSeen;
        private boolean menuSeen;
        private boolean pauseConsumed; private boolean active;
        private boolean exitAvailable; private boolean sampled; private boolean previousWasPause;
        private boolean previousEffective;
        private boolean hasCollected;
        private int pauseCount;
        private long pausedSince; private long menuSince;
        private long start; private long exit; private long lastActivity; private long activity;
        private long lastCollection; private long previousCommitted; private long postCommitted;

        /**
         * A repeated login is ignored. pauseCount restarts here, allowing up to two in-world
         * collections per session, but hasCollected and lastCollection are kept, so the two-minute
         * gap spans sessions.
         */
        synchronized void login(long now) {if (active) return; active = true; exitAvailable = false;
            sampled = false; pauseSeen = false; pauseConsumed = false; menuSeen = false; pauseCount = 0;
            previousEffective = false; start = now;}
        /**
         * Arms exactly one collection for the menu after leaving a world.
         */
        synchronized void logout(long now) {if (!active) return; active = false; exitAvailable = true;
            sampled = false; pauseSeen = false; pauseConsumed = false; menuSeen = false; exit = now;}
        /**
         * && binds tighter than ||: e.g. active with pauseCount 1 is pending only if the first
         * collection was effective, while an armed exit is pending regardless.
         */
        synchronized boolean pending() {return active && pauseCount < 2 && (pauseCount == 0 || previousEffective) || exitAvailable;}

        synchronized void observe(long now, boolean clientActive, boolean playerAndLevelNull) {
            // pausedSince marks the start of the current unbroken in-world stretch; any inactive
            // tick restarts it.
            if (clientActive && active) {if (!pauseSeen) {pausedSince = now; pauseConsumed = false;} pauseSeen = true;}
            else {pauseSeen = false; pauseConsumed = false;}
            // menuSince likewise marks when the client was first seen with no player and no level
            // after logout.
            if (!active && exitAvailable && playerAndLevelNull) {if (!menuSeen) menuSince = now; menuSeen = true;} else menuSeen = false;
        }

        synchronized int sample(long now, boolean clientOpen, boolean hasPlayer, boolean hasLevel,
                boolean stable, long allocationTotal, long committed, long free) {
            if (!pending()) return 0;
            // lastActivity moves on the first sample and whenever the allocation total changes, so
            // idle time counts from the last change.
            if (!sampled || allocationTotal != activity) {sampled = true; activity = allocationTotal; lastActivity = now;}
            // At most one collection request every two minutes.
            if (hasCollected && now - lastCollection < 120L * SEC) return 0;
            // The heap must have at least 1280 MiB committed, and free must lie between 0 and
            // committed.
            if (committed < 1280L * MIB || free < 0 || free > committed) return 0;
            // In-world path: at least 20 s since login, 3 s continuously in-world, 8 s without
            // activity change, and this stretch not yet used.
            boolean executePause = active && clientOpen && hasPlayer && hasLevel && pauseSeen && !pauseConsumed && pauseCount < 2 &&
                    now - start >= 20L * SEC && now - pausedSince >= 3L * SEC && now - lastActivity >= 8L * SEC;
            if (executePause) {
                // Only collect when a large share of the committed heap is free.
                if (free < Math.max(384L * MIB, committed / 4L)) return 0;
                if (pauseCount > 0) {
                    // A second in-world collection also needs the heap regrown by 384 MiB past the
                    // last post-collection size and 180 s elapsed.
                    if (!previousEffective || committed - postCommitted < 384L * MIB || now - lastCollection < 180L * SEC) return 0;
                }
                pauseCount++;
                pauseConsumed = true;
            } else if (!active && exitAvailable && !hasPlayer && !hasLevel && menuSeen &&
                    now - exit >= 5L * SEC && now - menuSince >= 5L * SEC && now - lastActivity >= 3L * SEC) {
                // Exit path: 5 s after logout, 5 s on the menu, 3 s idle, and free at least
                // max(320 MiB, a quarter of committed); clearing exitAvailable limits it to once
                // per logout.
                if (free < Math.max(320L * MIB, committed / 4L)) return 0; exitAvailable = false;
            } else return 0;
            // Remembers which path fired and the pre-collection size for completed.
            previousWasPause = executePause;
            previousCommitted = committed;
            // Reset so pending blocks a further in-world collection until completed proves this
            // one worked.
            previousEffective = false;
            hasCollected = true;
            lastCollection = now;
            return 1;
        }

        synchronized void completed(long completedAt, long committedAfter, long durationNanos) {
            // Overwrites the request time, so later gaps are measured from the end of the
            // collection.
            lastCollection = completedAt;
            if (previousWasPause && active) {
                postCommitted = committedAfter;
                // E.g. committed falling from 2048 to 1900 MiB in 0.4 s counts (148 ≥ 128); a 100
                // MiB drop or a 1.5 s collection does not.
                previousEffective = previousCommitted - committedAfter >= 128L * MIB && durationNanos <= SEC;
            }
        }
    }
}
