/*
 * Runs the cache sweeps for two groups of caches and reports how many of them finished. Each sweep
 * goes through step, which catches runtime and linkage errors thrown while the sweep runs, logs
 * them to standard error and lets the next sweep go ahead, so one failing cache does not stop the
 * others. neo returns a count from 0 to 4 and fabric a count from 0 to 3. A count below the
 * maximum means at least one sweep logged an error.
 */
package com.alrotro.furiamemory.returnfix;

import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.PortableCore;
import com.alrotro.furiamemory.worldmemory.SmallMemory;
import com.alrotro.furiamemory.worldmemory.WorldMemory;

public final class PauseSweep {
    private PauseSweep() {}
    /** Runs one cache maintenance step without letting a failure stop the remaining steps. */
    private static boolean step(String name, Runnable action) {
        try {
            action.run();
            return true;
        } catch (RuntimeException | LinkageError exception) {
            System.err.println("[FuriaMemory] Cache maintenance " + name + ": " + exception);
            return false;
        }
    }

    public static int neo() {
        int completed = 0;
        if (step("Neo pools", PortableCore::sweepUnused)) completed++;
        if (step("Neo native lookups", FuriaDedup::sweepNativeCaches)) completed++;
        if (step("Neo world lookups", SmallMemory::sweep)) completed++;
        if (step("Neo state axes", WorldMemory::sweepAxes)) completed++;
        return completed;
    }

    public static int fabric() {
        int completed = 0;
        if (step("Fabric pools", com.alrotro.furiamemory.fabricport.optimization.PortableCore::sweepUnused)) completed++;
        if (step("Fabric world lookups", com.alrotro.furiamemory.fabricport.worldmemory.SmallMemory::sweep)) completed++;
        if (step("Fabric state axes", com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory::sweepAxes)) completed++;
        return completed;
    }
}
