/*
 * Tracks client and server world open and close transitions and, when the furia.world.trace system
 * property is true, logs them to logs/furia-world-memory.csv. The logged rows carry memory, GC,
 * buffer and chunk-activity figures. transition updates shared state under LOCK, queues an event,
 * and releases FuriaDedup's BlockPos pool once both sides are closed. tick drains the queued
 * events and writes one measurement row per call, continuing for 30 calls after each transition.
 */
package com.alrotro.furiamemory;

import com.alrotro.furiamemory.optimization.FuriaDedup;

import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;

public final class WorldCycle {
    /**
     * Pending event strings, capped at 64 entries in transition by dropping the oldest.
     */
    private static final Object LOCK = new Object(); private static final ArrayDeque<String> events = new ArrayDeque<>(16);
    /**
     * epoch numbers every transition; released ensures the pool is released once per full close.
     */
    private static long epoch; private static boolean client; private static boolean server; private static boolean seen; private static boolean released;
    private static String phase = "startup"; private static int remaining; private static int rows; private static final long MIB = 1024L * 1024L;
    private WorldCycle() {}

    public static void transition(String next, boolean closed) {
        synchronized (LOCK) {
            // A phase name with neither prefix changes no flag but still advances epoch and is
            // logged.
            if (next.startsWith("client_")) client = !closed;
            else if (next.startsWith("server_")) server = !closed;
            seen = true; epoch++; phase = next; remaining = 30;
            // Any opening re-arms the release for the next full close.
            if (!closed) released = false;
            // If the release throws, released stays false and a later closing transition retries
            // it.
            if (closed && !client && !server && !released) {
                try {FuriaDedup.releaseBlockPosPool(); released = true;}
                catch (RuntimeException | LinkageError ignored) {}
            }
            if (events.size() == 64) {
                events.removeFirst();
            }
            events.addLast(epoch + "," + next);
        }
        // Called outside LOCK, so the trace start never blocks other callers of this class.
        if (!closed) {
            // Start tracing chunk allocations whenever a world opens.
            try { ChunkAllocationTrace.start(); } catch (LinkageError | RuntimeException ignored) {}
        }
    }

    /**
     * False until the first transition, so startup does not count as between worlds.
     */
    public static boolean betweenWorlds() {synchronized (LOCK) {return seen && !client && !server;}}

    public static void tick() {
        if (!Boolean.getBoolean("furia.world.trace")) return;
        try {
            String context; String[] pending;
            synchronized (LOCK) {
                if (remaining == 0 && events.isEmpty()) return;
                // A transition sets remaining to 30, so e.g. 30 ticks later measurement rows stop
                // unless new events arrive.
                if (remaining > 0) remaining--; context = epoch + "," + phase;
                // Events are copied and cleared under the lock; all file I/O happens after it is
                // released.
                pending = events.toArray(new String[0]); events.clear();
            }
            MemoryMXBean memory = ManagementFactory.getMemoryMXBean(); MemoryUsage heap = memory.getHeapMemoryUsage();
            long gcCount = 0L; long gcTime = 0L; long buffers = 0L;
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                gcCount += Math.max(0L, bean.getCollectionCount()); gcTime += Math.max(0L, bean.getCollectionTime());
            }
            for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class))
                buffers += Math.max(0L, pool.getMemoryUsed());
            Path directory = Path.of("logs"); Files.createDirectories(directory); Path file = directory.resolve("furia-world-memory.csv");
            // Writing the header truncates the file, on the first write and again once 720 rows
            // (events plus measurements) have accumulated.
            if (rows == 0 || rows >= 720) {Files.writeString(file, "uptime_ms,cycle,phase,heap_used_mib,heap_committed_mib,nonheap_mib,buffers_mib,gc_count,gc_ms,server_chunks_load,server_chunks_unload,client_chunks_load,client_chunks_unload\n"); rows = 0;}
            String uptime = Long.toString(ManagementFactory.getRuntimeMXBean().getUptime());
            long[] activity = ChunkActivity.snapshot();
            // The activity array must hold at least four counters: server load, server unload,
            // client load, client unload.
            String measured = "," + (heap.getUsed() / MIB) + "," + (heap.getCommitted() / MIB) + "," + (memory.getNonHeapMemoryUsage().getUsed() / MIB) + "," + (buffers / MIB) + "," + gcCount + "," + gcTime + "," + activity[0] + "," + activity[1] + "," + activity[2] + "," + activity[3] + "\n";
            // Each event supplies cycle and phase, then ten commas leave the ten measurement
            // columns empty.
            StringBuilder rowsOut = new StringBuilder(); for (String event : pending) {rowsOut.append(uptime).append(',').append(event).append("_event,,,,,,,,,,\n"); rows++;}
            rowsOut.append(uptime).append(',').append(context).append(measured); rows++;
            Files.writeString(file, rowsOut, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException | LinkageError ignored) {}
    }
}
