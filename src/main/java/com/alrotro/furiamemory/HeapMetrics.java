/*
 * Estimates live heap as a percentage of the maximum heap. It prefers the post-collection usage
 * summed over the heap memory pools, and falls back to the runtime's total minus free memory when
 * no pool reports one.
 */
package com.alrotro.furiamemory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

public final class HeapMetrics {
    private HeapMetrics() {
    }

    public static int liveHeapPercent() {
        final long maximum = Runtime.getRuntime().maxMemory();
        // A non-positive maximum returns 0 before any division.
        if (maximum <= 0L) {
            return 0;
        }
        long live = 0L;
        boolean seen = false;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP) {
                continue;
            }
            MemoryUsage usage = pool.getCollectionUsage();
            if (usage != null) {
                live += usage.getUsed();
                seen = true;
            }
        }
        final long used = seen ? live : Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Integer division truncates and the result is capped at 100; e.g. 1,536 MiB used of 2,048
        // MiB max gives 75.
        return (int) Math.min(100L, used * 100L / maximum);
    }
}
