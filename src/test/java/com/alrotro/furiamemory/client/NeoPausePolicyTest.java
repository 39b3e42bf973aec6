/*
 * Feeds PausePolicy.ready a paused flag and a time in nanoseconds and checks when it fires.
 */
package com.alrotro.furiamemory.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The pause rule: once per pause after 3 s, never within 120 s of the last one. */
class NeoPausePolicyTest {
    /**
     * One second in nanoseconds, the unit ready takes.
     */
    private static final long S = 1_000_000_000L;

    @Test
    void firesThreeSecondsIntoAPauseThenWaitsTheGap() {
        PausePolicy policy = new PausePolicy();
        assertFalse(policy.ready(true, 0));
        assertFalse(policy.ready(true, 2 * S));
        assertTrue(policy.ready(true, 3 * S));
        assertFalse(policy.ready(true, 60 * S), "once per pause");
        // Unpausing ends the current pause, so the next pause at 62 s counts as a new one.
        assertFalse(policy.ready(false, 61 * S));
        assertFalse(policy.ready(true, 62 * S));
        assertFalse(policy.ready(true, 100 * S), "a new pause inside 120 s of the last clean");
        // The last clean was at 3 s, so 123 s is the first time past the 120 s gap.
        assertTrue(policy.ready(true, 123 * S));
    }
}
