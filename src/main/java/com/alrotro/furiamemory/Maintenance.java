/*
 * Runs each periodic maintenance task in turn and catches failures, so one throwing task does not
 * stop the rest. A task's failure is logged only once until that task next succeeds.
 */
package com.alrotro.furiamemory;

import com.alrotro.furiamemory.optimization.BlockStateShapeDeduplicator;
import com.alrotro.furiamemory.optimization.BuildTable;
import com.alrotro.furiamemory.optimization.FuriaDedup;

import java.util.logging.Logger;

final class Maintenance {
    private static final Logger LOG = Logger.getLogger("furiamemory");
    /**
     * Bit set of tasks whose last run failed; each task passes its own distinct bit to run.
     */
    private static int failures;

    private Maintenance() {
    }

    static void tick() {
        run(0b1, "world", WorldCycle::tick);
        run(0b10, "dedup caches", FuriaDedup::maintainCaches);
        run(0b100, "build indexes", BuildTable::maintainTransient);
        run(0b1000, "shape pools", BlockStateShapeDeduplicator::releaseQuietPools);
        run(0b1_0000, "automatic clean", OptInCleanup::tick);
        run(0b10_0000, "heap diagnostic", HeapDiagnostic::tick);
        run(0b100_0000, "runtime report", RuntimeReport::tick);
    }

    static void run(int taskBit, String name, Runnable action) {
        try {
            action.run();
            // Clearing the bit on success re-arms the warning, so a task that fails, recovers and
            // fails again logs twice.
            failures &= ~taskBit;
        } catch (RuntimeException | LinkageError exception) {
            if ((failures & taskBit) == 0) {
                failures |= taskBit;
                LOG.warning("[FuriaMemory] " + name + " failed: " + exception);
            }
        }
    }
}
