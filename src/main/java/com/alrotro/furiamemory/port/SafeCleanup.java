/*
 * Runs a cache cleanup and, when asked, a garbage collection, then returns a one-line report with
 * heap figures before and after. Without explicitGc, only Core.clear runs. Otherwise the code
 * snapshots heap and collection counts, resets caches and stops if the JVM ignores explicit GC. It
 * then requests GC, sweeps unused entries and reports whether the collection count grew.
 */
package com.alrotro.furiamemory.port;

import com.alrotro.furiamemory.fabricfix.FabricHeapReturn;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public final class SafeCleanup {
	private SafeCleanup() {}

	/**
	 * Used heap is committed memory minus free memory; memory not yet committed up to the maximum
	 * is not counted.
	 */
	static long used() { Runtime r = Runtime.getRuntime(); return r.totalMemory() - r.freeMemory(); }
	static long committed() { return Runtime.getRuntime().totalMemory(); }
	/**
	 * Sums collection counts over all collectors and skips those reporting -1 (undefined). A
	 * result of -1 means no collector reported a count or the lookup failed.
	 */
	static long count() {
		try {
			long count = 0; boolean seen = false;
			for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
				long value = bean.getCollectionCount();
				if (value >= 0) { count += value; seen = true; }
			}
			return seen ? count : -1; }
		catch (RuntimeException | LinkageError error) { return -1; }
	}
	/**
	 * True when the DisableExplicitGC VM option is set; any lookup failure counts as not blocked.
	 */
	static boolean blocked() {
		try {
			HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
			return bean != null && Boolean.parseBoolean(bean.getVMOption("DisableExplicitGC").getValue());
		} catch (RuntimeException | LinkageError error) { return false; }
	}
	/**
	 * Integer division truncates: 1,572,864 bytes is 1 MiB.
	 */
	static long mib(long bytes) { return bytes / (1024L * 1024L); }
	static String metrics(long oldUsed, long oldCommitted) {
		return "Heap " + mib(oldUsed) + " -> " + mib(used()) + " MiB; committed "
			+ mib(oldCommitted) + " -> " + mib(committed()) + " MiB";
	}

	private static void warn(String action, Throwable error) {
		try { System.getLogger("FuriaMemory").log(System.Logger.Level.WARNING, action, error); }
		catch (RuntimeException | LinkageError ignored) { }
	}

	public static String run(boolean explicitGc) {
		return runInternal(explicitGc, true);
	}

	/** Like {@link #run(boolean)}, but calls System.gc() directly instead of FabricHeapReturn. */
	public static String runPaused(boolean explicitGc) {
		return runInternal(explicitGc, false);
	}

	private static String runInternal(boolean explicitGc, boolean viaFabric) {
		if (!explicitGc) {
			try { Core.clear(); return "Cache cleanup only (no GC)."; }
			catch (RuntimeException | LinkageError error) {
				warn("Cache cleanup", error); return "Cleanup failed; see log."; }
		}
		// The snapshot is taken before the reset, so the report covers both the reset and the
		// collection.
		long oldUsed = used(), oldCommitted = committed(), oldCount = count();
		String note = "";
		try {
			String resetNote = ManualCacheReset.clear();
			if (resetNote != null && !resetNote.isEmpty()) note = "Partial cache reset; ";
		} catch (RuntimeException | LinkageError error) {
			warn("Manual cache reset", error);
			note = "Partial cache reset; ";
		}
		// Returns before requesting GC, but the metrics still compare the snapshot with the heap
		// after the cache reset.
		if (blocked()) return "GC blocked by JVM; "
			+ metrics(oldUsed, oldCommitted);
		try { if (viaFabric) FabricHeapReturn.request(); else System.gc(); }
		catch (RuntimeException | LinkageError error) {
			warn("Manual GC request", error); return "Cleanup failed: GC request rejected."; }
		// A sweep failure only marks the report partial; the GC outcome is still reported.
		try { Core.sweepUnused(); }
		catch (RuntimeException | LinkageError error) {
			warn("Post-GC sweep", error); note = "Partial cache reset; ";
		}
		long newCount = count();
		// Any growth in the summed count counts as observed, e.g. 41 before and 42 after. A start
		// value of -1 always gives the requested wording.
		boolean observed = oldCount >= 0 && newCount > oldCount;
		String message = note + (observed ? "GC observed: " : "GC requested: ")
			+ metrics(oldUsed, oldCommitted);
		try { System.getLogger("FuriaMemory").log(System.Logger.Level.INFO, message); }
		catch (RuntimeException | LinkageError ignored) { }
		return message;
	}
}
