/*
 * Prints at most one line every 55 seconds with heap used and committed, direct and mapped buffer
 * pool usage in MiB, and the GC count summed over all collectors. The figures from the last
 * printed sample are kept in static fields, so every later line also shows the change since then.
 * The method is synchronized, so the throttle check and the state update happen together. Runtime
 * and linkage errors are swallowed, so a failed sample prints nothing.
 */
package com.alrotro.furiamemory.diagnostic;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * Compact, throttled JVM memory/GC trend diagnostics.
 */
public final class MemoryTrend {

    /**
     * lastUsed stays -1 until the first line is printed, which leaves the delta off that first
     * line. A lastSample of 0 means no sample has been taken yet.
     */
    private static long lastUsed = -1, lastCommitted = -1, lastDirect = -1, lastGc = -1, lastSample;
    private static final long MIB = 1024 * 1024;

    public static synchronized void sample(String phase) {
        try {
            long now = System.nanoTime();
            // 55_000_000_000 ns is 55 s. For example, a call 30 s after the last printed sample
            // returns with no output and no state change.
            if (lastSample != 0 && now - lastSample < 55_000_000_000L) return;
            lastSample = now;
            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            long used = heap.getUsed() / MIB, committed = heap.getCommitted() / MIB, direct = 0, mapped = 0, gc = 0;
            for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                // Undefined pool usage (negative) is clamped to 0 before conversion.
                long m = Math.max(0, pool.getMemoryUsed());
                if (pool.getName().equals("direct")) direct = m / MIB;
                else if (pool.getName().equals("mapped")) mapped = m / MIB;
            }
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) gc += Math.max(0, bean.getCollectionCount());
            String message = "[Furia Memory] " + phase + " memory trend (MiB): heap used=" + used + " committed=" + committed
                + " direct=" + direct + " mapped=" + mapped + " GC count=" + gc;
            if (lastUsed >= 0) message += " delta since last sample: used=" + (used - lastUsed) + " committed="
                + (committed - lastCommitted) + " direct=" + (direct - lastDirect) + " GC=" + (gc - lastGc);
            System.out.println(message);
            lastUsed = used; lastCommitted = committed; lastDirect = direct; lastGc = gc;
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
