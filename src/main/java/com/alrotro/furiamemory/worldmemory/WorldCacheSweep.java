/*
 * Sweeps two parallel stripe arrays, taking lock i before touching index i of either one, so both
 * arrays must be at least as long as the lock array. A stripe set to null is recreated by its
 * cache on the next use.
 */
package com.alrotro.furiamemory.worldmemory;

import java.lang.ref.WeakReference;

/** Clears cleared weak references and drops stripes that became empty, under each stripe's lock. */
public final class WorldCacheSweep {
    private WorldCacheSweep() {}
    public static void sweep(Object[] locks, WeakReference<?>[][] firstCache, WeakReference<?>[][] secondCache) {
        for (int i = 0; i < locks.length; i++) synchronized (locks[i]) {
            if (emptyAfterSweep(firstCache[i])) firstCache[i] = null;
            if (emptyAfterSweep(secondCache[i])) secondCache[i] = null;
        }
    }
    private static boolean emptyAfterSweep(WeakReference<?>[] slots) {
        if (slots == null) return true;
        boolean live = false;
        // refersTo(null) tests whether the referent was collected without creating a strong
        // reference to it.
        for (int i = 0; i < slots.length; i++) if (slots[i] != null) { if (slots[i].refersTo(null)) slots[i] = null; else live = true; }
        return !live;
    }
}
