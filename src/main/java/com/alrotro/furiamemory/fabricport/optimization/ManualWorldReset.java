package com.alrotro.furiamemory.fabricport.optimization;

import com.alrotro.furiamemory.fabricfix.CleanSteps;
import com.alrotro.furiamemory.fabricport.worldmemory.SmallMemory;
import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;

/**
 * Clears the world lookup caches, then the state table axes, and joins the
 * results of both steps.
 */
final class ManualWorldReset {
    static String clear() {
        // World lookup caches are cleared before state table axes, and both results are joined in
        // that order.
        var lookups = CleanSteps.run("world lookup caches", SmallMemory::clearLookups);
        var axes = CleanSteps.run("state table axes", WorldMemory::clearAxes);
        return CleanSteps.join(lookups, axes);
    }
}
