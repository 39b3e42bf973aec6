package com.alrotro.furiamemory.fabricport.client;

/** Runs once after a short dwell, then waits before another safe pause pass. */
public final class PausePolicy {
    /**
     * Nanosecond values: a 3 s dwell and a 120 s gap.
     */
    private static final long DELAY = 3_000_000_000L, GAP = 120_000_000_000L;
    private boolean paused, done, attempted; private long since, last;
    /**
     * Fires once per pause, after 3 s of eligible ticks and at least 120 s after the last run.
     * Leaving pause re-arms it, but the gap still holds.
     */
    public boolean ready(boolean eligible, long now) {
        if (!eligible) { paused = done = false; return false; }
        if (!paused) { paused = true; since = now; return false; }
        if (done || now - since < DELAY || (attempted && now - last < GAP)) return false;
        done = attempted = true; last = now; return true;
    }
}
