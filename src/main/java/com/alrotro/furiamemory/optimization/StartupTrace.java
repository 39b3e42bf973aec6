/*
 * When the furia.startup.trace system property is true, start launches one daemon thread that
 * writes JVM memory and garbage collection figures to logs/furia-startup-memory.csv. It writes a
 * header and then one row every two seconds, for 300 rows. The synchronized started flag allows
 * one such thread per JVM. Any failure ends recording quietly.
 */
package com.alrotro.furiamemory.optimization;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class StartupTrace {
	private static boolean started;

	public static synchronized void start() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		if (started || !Boolean.getBoolean("furia.startup.trace")) {
			return;
		}
		// Set before the thread starts, so a failed start is not retried.
		started = true;
		try {
			Thread writer = new Thread(StartupTrace::record, "Furia-StartupTrace");
			// A daemon thread does not keep the JVM running after other threads finish.
			writer.setDaemon(true);
			writer.start();
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	private static void record() {
		try {
			Path directory = Path.of("logs");
			Files.createDirectories(directory);
			Path file = directory.resolve("furia-startup-memory.csv");
			RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
			List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
			List<BufferPoolMXBean> bufferPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
			// Opened with default options, so an earlier file is overwritten.
			try (BufferedWriter out = Files.newBufferedWriter(file)) {
				out.write("jvm_uptime_ms,heap_used_bytes,heap_committed_bytes,heap_max_bytes,nonheap_used_bytes,buffer_pool_bytes,gc_count,gc_time_ms\n");
				for (int i = 0; i < 300; i++) {
					MemoryUsage heap = memory.getHeapMemoryUsage();
					MemoryUsage nonHeap = memory.getNonHeapMemoryUsage();
					long gcCount = 0;
					long gcTime = 0;
					for (GarbageCollectorMXBean collector : collectors) {
						// These beans return -1 when a value is unavailable; clamping keeps such a
						// collector from lowering the sums.
						gcCount += Math.max(0, collector.getCollectionCount());
						gcTime += Math.max(0, collector.getCollectionTime());
					}
					long bufferUsed = 0L;
					for (BufferPoolMXBean pool : bufferPools) {
						bufferUsed += Math.max(0L, pool.getMemoryUsed());
					}
					out.write(runtime.getUptime()
						+ "," + heap.getUsed()
						+ "," + heap.getCommitted()
						+ "," + heap.getMax()
						+ "," + nonHeap.getUsed()
						+ "," + bufferUsed
						+ "," + gcCount
						+ "," + gcTime
						+ "\n");
					// Flushing each row keeps the file readable while recording continues.
					out.flush();
					Thread.sleep(2000L);
				}
			}
		} catch (InterruptedException interrupted) {
			// Restores the interrupt flag; recording stops.
			Thread.currentThread().interrupt();
		} catch (IOException | RuntimeException | LinkageError ignored) {
		}
	}
}
