/*
 * Writes a one-shot heap profile to logs/furia-heap-profile.txt each time tick finds the request
 * file config/furia-profile.request. The profile holds heap and non-heap usage, buffer pool sizes,
 * and garbage collection counts taken around the call. It ends with a class histogram obtained
 * from the platform DiagnosticCommand MBean. If capturing fails, tick writes a one-line error into
 * the same file instead.
 */
package com.alrotro.furiamemory;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import javax.management.MBeanServer;
import javax.management.ObjectName;

final class HeapDiagnostic {
    private static final Path REQUEST = Path.of("config", "furia-profile.request");
    private static final Path OUT = Path.of("logs", "furia-heap-profile.txt");

    // Captures a profile once whenever the request file is present, consuming it.
    static void tick() {
        try {
            // deleteIfExists returns true only when the file existed, so one call both detects and
            // consumes the request. Each new request file therefore yields exactly one capture.
            if (!Files.deleteIfExists(REQUEST)) return;
            capture();
        } catch (Exception | LinkageError failure) {
            try {
                Files.createDirectories(OUT.getParent());
                Files.writeString(OUT, "Diagnostic unavailable: " + failure + "\n");
            } catch (Exception ignored) {}
        }
    }

    static void capture() throws Exception {
        Files.createDirectories(OUT.getParent());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.sun.management:type=DiagnosticCommand");
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        long beforeGc = collections();
        StringBuilder text = new StringBuilder("Furia Memory RC15 | " + Instant.now()
            + "\nClass histogram (-all): shallow bytes, includes unreachable objects; no explicit GC requested.\n");
        text.append("Heap before: ").append(memory.getHeapMemoryUsage()).append('\n');
        text.append("Nonheap: ").append(memory.getNonHeapMemoryUsage()).append('\n');
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            text.append("Buffer pool ").append(pool.getName()).append(": ")
                .append(pool.getMemoryUsed()).append(" bytes\n");
        }
        // The operation takes a single String[] argument, and the signature string is the JVM type
        // name of String[].
        String histogram = (String) server.invoke(name, "gcClassHistogram",
            new Object[]{new String[]{"-all"}}, new String[]{"[Ljava.lang.String;"});
        // The counts bracket the histogram call, so a rise shows that collections ran during it.
        text.append("GC count before/after: ").append(beforeGc).append('/').append(collections()).append('\n');
        text.append("Heap after: ").append(memory.getHeapMemoryUsage()).append("\n\n").append(histogram);
        // writeString with default options replaces any earlier profile.
        Files.writeString(OUT, text);
    }

    private static long collections() {
        long total = 0;
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionCount can return -1 when the count is undefined, and clamping keeps
            // that from lowering the total.
            total += Math.max(0, collector.getCollectionCount());
        }
        return total;
    }
}
