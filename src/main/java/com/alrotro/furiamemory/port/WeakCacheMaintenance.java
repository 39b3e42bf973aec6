/*
 * Starts a daemon thread, once per process, that runs Core.sweepUnused through CleanSteps every 60
 * seconds.
 */
package com.alrotro.furiamemory.port;

import com.alrotro.furiamemory.fabricfix.CleanSteps;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class WeakCacheMaintenance {
	private static boolean started;
	private WeakCacheMaintenance() {}

	public static synchronized void start() {
		// The lock and the flag make repeated calls no-ops, and the daemon thread does not keep
		// the JVM alive.
		if (started) return;
		// Fixed delay: the first run comes 60 s after start, and each later run 60 s after the
		// previous one finishes.
		Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "Furia Memory weak-cache maintenance");
			thread.setDaemon(true); return thread;
		}).scheduleWithFixedDelay(WeakCacheMaintenance::tick, 60, 60, TimeUnit.SECONDS);
		started = true;
	}

	static void tick() {
		CleanSteps.run("weak caches", () -> Core.sweepUnused());
	}
}
