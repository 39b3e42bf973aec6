/*
 * Turns per-tick pause state into at most one forced cleanup per qualifying pause, with
 * PausePolicy deciding the timing. When the policy fires, a full clean with collection is
 * requested; if MemoryManager reports it was skipped by its cooldown, only the PortableCore sweep
 * runs instead. Results go to standard output and failures to standard error.
 */
package com.alrotro.furiamemory.client;

import com.alrotro.furiamemory.MemoryManager;
import com.alrotro.furiamemory.optimization.PortableCore;

/** Runs a cleanup once a singleplayer pause has lasted three seconds.
 *  Inside the cleanup cooldown only a lightweight sweep is performed. */
public final class PauseCleanup {
	private static final PausePolicy POLICY = new PausePolicy();
	private PauseCleanup() {}

	public static void tick(boolean paused, Object level, Object server) {
		// A session counts as singleplayer here when both the level and the server are non-null.
		tick(paused, level != null && server != null);
	}

	public static void tick(boolean paused, boolean singleplayer) {
		if (!POLICY.ready(paused && singleplayer, System.nanoTime())) return;
		try {
			MemoryManager.CleanResult result = MemoryManager.forceCleanAndCollect();
			if (result.skippedByCooldown()) {
				PortableCore.sweepUnused();
				System.out.println("[FuriaMemory] Neo pause: recent Clean; lightweight maintenance only.");
			} else {
				System.out.println("[FuriaMemory] Neo pause Clean: used " + result.beforeMB() + " -> "
						+ result.afterMB() + " MiB; committed " + result.committedBeforeMB() + " -> "
						+ result.committedAfterMB() + " MiB; GC observed=" + result.gcEffective() + "; " + result.note());
			}
		} catch (RuntimeException | LinkageError failure) {
			System.err.println("[FuriaMemory] Neo pause Clean failed: " + failure);
		}
	}
}
