/*
 * Runs one cleanup pass while the game stays paused in a live session, with PausePolicy deciding
 * when a pass may fire. While a manual clean's cooldown is still running, the pass does only
 * PauseSweep.fabric cache maintenance. Otherwise it calls PortableCore.cleanPaused. Errors and
 * linkage failures are logged and never rethrown.
 */
package com.alrotro.furiamemory.fabricport.client;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.returnfix.PauseSweep;

public final class PauseCleanup {
    /**
     * One shared policy, so its dwell and gap timers span every tick from both overloads.
     */
    private static final PausePolicy POLICY = new PausePolicy();
    private PauseCleanup() {}

    public static void tick(boolean pausedScreen, Object handler, Object world) {
        tick(pausedScreen, handler != null && world != null);
    }

    public static void tick(boolean pauseScreen, boolean sessionAlive) {
        if (!POLICY.ready(pauseScreen && sessionAlive, System.nanoTime())) return;
        try {
            if (PortableCore.cooldownLeft() > 0L) {
                System.out.println("[FuriaMemory] Fabric pause: manual Clean recently requested; cache maintenance groups=" + PauseSweep.fabric());
                return;
            }
            System.out.println("[FuriaMemory] Fabric pause: " + PortableCore.cleanPaused());
        } catch (RuntimeException | LinkageError error) {
            System.err.println("[FuriaMemory] Fabric pause failed: " + error);
        }
    }
}
