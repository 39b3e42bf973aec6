/*
 * Interns tags, keys, resources, positions and variant strings through a swappable record of
 * interners, counting requests and reuse for the status strings. Each entry point checks its
 * module number in PortSettings before calling pool. Any failure records the module in FAILED, and
 * from then on that module passes values through unchanged. clean and resetForManual replace the
 * whole record so old entries are released. maintenance, called periodically, sweeps the pools and
 * may trigger clean by idle time or heap fill.
 */
package com.alrotro.furiamemory.optimization;

import com.alrotro.furiamemory.PortSettings;
import com.alrotro.furiamemory.auditfix.ManualGc;
import com.google.common.collect.Interner;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

public final class PortableCore {
	/**
	 * volatile so callers see a record swapped in by clean. A call that already read the old
	 * record finishes against it.
	 */
	private static volatile Pools pools = new Pools(
		BoundedPool.tags(), BoundedPool.keys(), BoundedPool.resources(), BoundedPool.keys(), BoundedPool.resources()
	);

	private static final LongAdder requests = new LongAdder();
	private static final LongAdder hits = new LongAdder();
	private static final LongAdder compacted = new LongAdder();
	private static final LongAdder trimmed = new LongAdder();
	/**
	 * nanoTime of the last clean or reset. Zero means none yet, which cooldownLeft treats as no
	 * cooldown.
	 */
	private static volatile long last;
	/**
	 * One slot per module number. null means the module is allowed; otherwise the slot holds the
	 * simple class name of its first failure.
	 */
	private static final AtomicReferenceArray<String> FAILED =
		new AtomicReferenceArray<>(16);

	private static boolean allowed(int module) {
		return FAILED.get(module) == null;
	}

	private static void trip(int module, Throwable throwable) {
		// compareAndSet records and logs only the first failure per module, even when threads
		// race.
		if (FAILED.compareAndSet(module, null, throwable.getClass().getSimpleName())) {
			System.err.println("[Furia Memory] Module " + module + " disabled for session: " + throwable);
		}
	}

	public static String failures() {
		int active = 0;
		for (int i = 0; i < FAILED.length(); i++) {
			if (FAILED.get(i) != null) {
				active++;
			}
		}
		return "Runtime disabled core modules: " + active;
	}

	/**
	 * Per-module counters. trim uses its module number as the index, so that number must be below
	 * 14. position adds to slot 6 and variant to slot 13.
	 */
	private static final LongAdder[] extra = new LongAdder[14];
	static {
		for (int i = 0; i < extra.length; i++) {
			extra[i] = new LongAdder();
		}
	}
	private static long snapshot = -1L;
	private static long lastAuto = System.nanoTime();

	@SuppressWarnings("unchecked")
	private static <T> T pool(int module, Interner<T> interner, T value) {
		if (!allowed(module)) {
			return value;
		}
		try {
			requests.increment();
			T shared = interner.intern(value);
			if (shared != value) {
				hits.increment();
			}
			return shared;
		} catch (RuntimeException | LinkageError e) {
			trip(module, e);
			return value;
		}
	}

	public static Object tag(String name, Object value) {
		// The name only gates pooling by its length and nullness; the value itself is what gets
		// interned.
		if (!PortSettings.enabled(0) || name == null || name.length() > PortSettings.maxLength || value == null) {
			return value;
		}

		return pool(0, pools.tags(), value);
	}

	public static String key(String value) {
		if (!PortSettings.enabled(2) || value == null || value.length() > PortSettings.maxLength) {
			return value;
		}

		return pool(2, pools.keys(), value);
	}

	public static String resource(String value) {
		if (!PortSettings.enabled(4) || value == null || value.length() > PortSettings.maxLength) {
			return value;
		}

		return pool(4, pools.res(), value);
	}

	public static void trim(int module, Object value) {
		if (!allowed(module) || !PortSettings.enabled(module) || value == null) {
			return;
		}
		// The exact class test skips ArrayList subclasses. Each successful trim adds to that
		// module's extra counter.
		if (value.getClass() == ArrayList.class) {
			try {
				((ArrayList<?>) value).trimToSize();
				extra[module].increment();
			} catch (RuntimeException | LinkageError e) {
				trip(module, e);
			}
		}
	}

	public static void trimValues(int module, Map<?, ?> value) {
		if (!allowed(module) || !PortSettings.enabled(module) || value == null) {
			return;
		}

		try {
			for (Object child : value.values()) {
				trim(module, child);
			}
		} catch (RuntimeException | LinkageError e) {
			trip(module, e);
		}
	}

	public static Object position(Object value) {
		if (!PortSettings.enabled(6) || value == null) {
			return value;
		}

		Object pooled = pool(6, pools.pos(), value);
		if (pooled != value) {
			extra[6].increment();
		}
		return pooled;
	}

	public static String variant(String identifier) {
		if (!PortSettings.enabled(13) || identifier == null || identifier.length() > PortSettings.maxLength) {
			return identifier;
		}
		String pooled = pool(13, pools.variants(), identifier);
		if (pooled != identifier) {
			extra[13].increment();
		}
		return pooled;
	}

	public static String expanded() {
		long total = 0L;
		for (LongAdder adder : extra) {
			total += adder.sum();
		}

		return "Extra: " + total + " | Sparse inventories: " + AdaptiveInventory.created();
	}

	public static void compacted() {
		compacted.increment();
	}

	public static void trimmed() {
		trimmed.increment();
	}

	public static long requests() {
		return requests.sum();
	}

	public static long hits() {
		return hits.sum();
	}

	public static String stats() {
		return "Reused: " + hits.sum() + " / " + requests.sum();
	}

	public static String nbt() {
		return "Compacted: " + compacted.sum() + " | Trimmed: " + trimmed.sum();
	}

	private static int count(Interner<?> interner) {
		return interner instanceof BoundedPool pool ? pool.entries() : 0;
	}

	private static int paused(Interner<?> interner) {
		return interner instanceof BoundedPool pool ? pool.paused() : 0;
	}

	private static Interner<?>[] all(Pools pools) {
		return new Interner<?>[] {pools.tags(), pools.keys(), pools.res(), pools.pos(), pools.variants()};
	}

	public static int retainedEntries() {
		int total = 0;
		for (Interner<?> interner : all(pools)) {
			total += count(interner);
		}
		return total;
	}

	public static int pausedBuckets() {
		int total = 0;
		for (Interner<?> interner : all(pools)) {
			total += paused(interner);
		}
		return total;
	}

	public static long cooldownLeft() {
		long previous = last;
		if (previous == 0L) {
			return 0L;
		}

		// Ceiling division to whole seconds. For example, with a 30 s cooldown and 12.5 s elapsed:
		// (30e9 - 12.5e9 + 999999999) / 1e9 = 18. Past the cooldown the result clamps to 0.
		return Math.max(0L, (PortSettings.cooldown * 1_000_000_000L - (System.nanoTime() - previous) + 999_999_999L) / 1_000_000_000L);
	}

	public static synchronized String snapshot() {
		Runtime runtime = Runtime.getRuntime();
		long used = (runtime.totalMemory() - runtime.freeMemory()) >> 20;
		long previous = snapshot;
		snapshot = used;
		// The first call records a baseline. Later calls report the change since the previous call
		// and move the baseline.
		return previous < 0L ? "Baseline: " + used + " MiB" : "Heap change: " + (used - previous) + " MiB";
	}

	public static synchronized String clean() {
		long remaining = cooldownLeft();

		if (remaining > 0L) {
			return "Cleanup cooldown: " + remaining + " s";
		}

		// The counts are read from the outgoing pools before they are replaced, so the message
		// describes what was dropped.
		int before = retainedEntries();
		int paused = pausedBuckets();
		pools = new Pools(
			BoundedPool.tags(), BoundedPool.keys(), BoundedPool.resources(), BoundedPool.keys(), BoundedPool.resources()
		);
		last = System.nanoTime();

		return "Released " + before + " entries; " + paused + " pools resumed (no GC)";
	}

	public static long usedMiB() {
		Runtime runtime = Runtime.getRuntime();
		return (runtime.totalMemory() - runtime.freeMemory()) >> 20;
	}

	public static long committedMiB() {
		return Runtime.getRuntime().totalMemory() >> 20;
	}

	public static synchronized String cleanAndCollect() {
		long before = usedMiB();
		String result = clean();

		// The cooldown case is detected by clean's message prefix, so changing that text would
		// make cleanAndCollect collect even when nothing was cleaned.
		if (result.startsWith("Cleanup cooldown")) {
			return result;
		}

		return collectAfter(before, result);
	}

	public static String collectAfter(long beforeMiB, String cleanupResult) {
		return ManualGc.collectAfter(beforeMiB, cleanupResult);
	}

	public static void sweepUnused() {
		for (Interner<?> interner : all(pools)) {
			if (interner instanceof BoundedPool pool) {
				pool.sweep();
			}
		}
	}

	public static synchronized void maintenance() {
		sweepUnused();
		if (!PortSettings.automatic) {
			// Resetting the idle start while automatic cleaning is off means enabling it later
			// begins a fresh interval.
			lastAuto = System.nanoTime();
			return;
		}

		long idle = System.nanoTime() - lastAuto;
		Runtime runtime = Runtime.getRuntime();
		double fill = (runtime.totalMemory() - runtime.freeMemory()) * 100.0 / runtime.maxMemory();
		boolean byTime = PortSettings.cleanMinutes > 0 && idle >= PortSettings.cleanMinutes * 60_000_000_000L;
		// The memory trigger also needs 5 minutes idle. For example, 3300 MiB used of a 4096 MiB
		// max is about 80.6%, which meets a cleanPercent of 80.
		boolean byMemory = PortSettings.cleanPercent > 0 && idle >= 300_000_000_000L && fill >= PortSettings.cleanPercent;

		if ((byTime || byMemory) && cooldownLeft() == 0L) {
			clean();
			lastAuto = System.nanoTime();
		}
	}

	/**
	 * Same release as clean without the cooldown check. It still sets last, so a following clean
	 * waits.
	 */
	public static synchronized String resetForManual() {
		int before = retainedEntries();
		int paused = pausedBuckets();
		pools = new Pools(
			BoundedPool.tags(), BoundedPool.keys(), BoundedPool.resources(), BoundedPool.keys(), BoundedPool.resources()
		);
		last = System.nanoTime();

		return "Released " + before + " entries; " + paused + " pools resumed (no GC)";
	}

	private record Pools(Interner<Object> tags, Interner<String> keys, Interner<String> res, Interner<Object> pos, Interner<String> variants) {
	}
}
