/*
 * Starts a daemon thread, at most once, that runs every 60 seconds, timed from the end of the
 * previous run. Each run samples memory and then sweeps the interning pools, native caches, small
 * memory and world axes.
 */
package com.alrotro.furiamemory.optimization;

import com.alrotro.furiamemory.diagnostic.MemoryTrend;
import com.alrotro.furiamemory.worldmemory.SmallMemory;
import com.alrotro.furiamemory.worldmemory.WorldMemory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Maintenance {
	private static boolean started;

	public static synchronized void start() {
		if (started) {
			return;
		}

		started = true;
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Furia Memory maintenance");
			thread.setDaemon(true);
			return thread;
		});

		executor.scheduleWithFixedDelay(() -> {
			MemoryTrend.sample("NeoForge");

			try {
				// The sweeps share one catch. A failure is logged and skips the remaining sweeps
				// for this round, while later rounds still run.
				PortableCore.maintenance();
				FuriaDedup.sweepNativeCaches();
				SmallMemory.sweep();
				WorldMemory.sweepAxes();
			} catch (RuntimeException | LinkageError exception) {
				System.err.println("[Furia Memory] Maintenance: " + exception);
			}
		}, 60L, 60L, TimeUnit.SECONDS);
	}
}
