/*
 * Throttled housekeeping run under a class-wide lock. Each call compares the two FuriaDedup
 * request counters with the values seen last; a counter that is non-zero and unchanged for a quiet
 * minute triggers its release call once, until it changes again. At most every thirty seconds it
 * sums collection counts over all garbage collectors and, only if that sum moved, sweeps vertex
 * references and each argument that is a BoundedPool. Runtime and linkage errors end the call
 * silently.
 */
package com.alrotro.furiamemory.optimization;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

final class CacheControl {
    private static final long QUIET_NS = 60_000_000_000L;
    private static final long MAINTENANCE_NS = 30_000_000_000L;
    private static long lastSweep;
    private static long lastVertex = -1L;
    private static long lastPos = -1L;
    private static long vertexChanged;
    private static long posChanged;
    private static boolean vertexReleased;
    private static boolean posReleased;
    private static List<GarbageCollectorMXBean> collectors;
    private static long gcCount = -1L;

    static synchronized void maintain(Object resources, Object tags, Object keys) {
        try {
            long now = System.nanoTime();
            long vertex = FuriaDedup.vertexRequests();
            long pos = FuriaDedup.blockPosRequests();
            if (vertex != lastVertex) { lastVertex = vertex; vertexChanged = now; vertexReleased = false; }
            if (pos != lastPos) { lastPos = pos; posChanged = now; posReleased = false; }
            if (vertex > 0 && !vertexReleased && now - vertexChanged >= QUIET_NS) {
                FuriaDedup.releaseVertexLookup();
                vertexReleased = true;
            }
            if (pos > 0 && !posReleased && now - posChanged >= QUIET_NS) {
                FuriaDedup.releaseBlockPosPool();
                posReleased = true;
            }
            // A lastSweep of zero means no sweep has run, so the first call always proceeds.
            if (lastSweep != 0L && now - lastSweep < MAINTENANCE_NS) return;
            lastSweep = now;
            if (collectors == null) collectors = ManagementFactory.getGarbageCollectorMXBeans();
            long currentGcCount = 0L;
            for (GarbageCollectorMXBean collector : collectors) {
                long count = collector.getCollectionCount();
                // getCollectionCount returns -1 when undefined, so such collectors add nothing.
                if (count >= 0L) currentGcCount += count;
            }
            // gcCount starts at -1, so the first sweep always runs.
            if (currentGcCount == gcCount) return;
            gcCount = currentGcCount;
            FuriaDedup.sweepVertexReferences();
            if (resources instanceof BoundedPool pool) pool.sweep();
            if (tags instanceof BoundedPool pool) pool.sweep();
            if (keys instanceof BoundedPool pool) pool.sweep();
        } catch (RuntimeException | LinkageError ignored) {
            // maintenance failures are ignored
        }
    }
}
