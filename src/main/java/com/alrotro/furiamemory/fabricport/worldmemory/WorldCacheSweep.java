/*
 * Prunes the striped weak-reference tables that SmallMemory passes in, holding the same per-stripe
 * locks as its lookups. sweep nulls cleared references and drops a whole stripe once nothing in it
 * is alive, so the next lookup allocates a fresh one. clear drops every stripe.
 */
package com.alrotro.furiamemory.fabricport.worldmemory;

import java.lang.ref.WeakReference;

public final class WorldCacheSweep {
    private WorldCacheSweep() {
    }

    public static void sweep(Object[] locks, WeakReference<?>[][] maps, WeakReference<?>[][] quads) {
        for (int i = 0; i < locks.length; i++) {
            synchronized (locks[i]) {
                if (emptyAfterSweep(maps[i])) maps[i] = null;
                if (emptyAfterSweep(quads[i])) quads[i] = null;
            }
        }
    }

    private static boolean emptyAfterSweep(WeakReference<?>[] store) {
        if (store == null) return true;
        boolean alive = false;
        for (int j = 0; j < store.length; j++) {
            WeakReference<?> ref = store[j];
            if (ref == null) continue;
            // refersTo(null) detects a cleared reference without calling get, so no referent is
            // made strongly reachable again.
            if (ref.refersTo(null)) {
                store[j] = null;
            } else {
                alive = true;
            }
        }
        return !alive;
    }

    public static void clear(Object[] locks, WeakReference<?>[][] maps, WeakReference<?>[][] quads) {
        for (int i = 0; i < locks.length; i++) {
            synchronized (locks[i]) {
                maps[i] = null;
                quads[i] = null;
            }
        }
    }
}
