/*
 * Builds five status lines on heap and collector state, reusing them for up to one second. The
 * synchronized method guards the shared cache, and each caller receives a clone so it cannot alter
 * the cached array.
 */
package com.alrotro.furiamemory.portguard;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;

/** Heap and GC readings for status display, cached for one second. */
public final class StatusMetrics{
    private static long cachedAt;
    private static String[] cached;

    /**
     * Live heap is committed minus free; shifting right by 20 gives MiB, e.g. 536870912 bytes
     * becomes 512. Post-GC sums collection usage from heap pools that report it, and reads "not
     * available" if no pool reports or no collection has yet run. Collector counts below zero are
     * left out of the total.
     */
    public static synchronized String[] heap(){long now=System.nanoTime();if(cached!=null&&now-cachedAt<1_000_000_000L)return cached.clone();Runtime rt=Runtime.getRuntime();long live=rt.totalMemory()-rt.freeMemory(),postGc=0;int pools=0;long collections=0;for(MemoryPoolMXBean p:ManagementFactory.getMemoryPoolMXBeans()){if(p.getType()!=MemoryType.HEAP)continue;MemoryUsage u=p.getCollectionUsage();if(u!=null&&u.getUsed()>=0){postGc+=u.getUsed();pools++;}}for(GarbageCollectorMXBean c:ManagementFactory.getGarbageCollectorMXBeans())if(c.getCollectionCount()>=0)collections+=c.getCollectionCount();List<String> args=ManagementFactory.getRuntimeMXBean().getInputArguments();cached=new String[]{"Heap: "+(live>>20)+" / "+(rt.maxMemory()>>20)+" MiB","Committed heap: "+(rt.totalMemory()>>20)+" MiB","Post-GC pools: "+((pools==0||collections==0)?"not available":((postGc>>20)+" MiB (estimate)")),"GC collections: "+collections,"Explicit GC: "+(args.contains("-XX:+DisableExplicitGC")?"disabled by JVM":"available on request")};cachedAt=now;return cached.clone();}
}
