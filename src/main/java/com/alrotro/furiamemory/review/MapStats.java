/*
 * Counts compacted maps that callers report and hands the original map back unchanged. Two shared
 * LongAdder counters let threads record without locking, and the getters read their current sums.
 * Progress is logged at a few milestone counts.
 */
package com.alrotro.furiamemory.review;

import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

public final class MapStats {

	private static final LongAdder converted = new LongAdder();

	private static final LongAdder expandedRange = new LongAdder();

	private MapStats() {

	}

	public static Map<?, ?> observe(Map<?, ?> source, Map<?, ?> compacted) {
		// This is an identity check, so a map returned as the same object is not counted.
		if (source != compacted) {
			converted.increment();

			int size = compacted.size();

			if (size >= 13 && size <= 16) {
				expandedRange.increment();
			}

			long n = converted.sum();

			// The milestones are 1, then 2^10, 2^14, 2^18 and 2^20.
			if (n == 1L || n == 1024L || n == 16384L || n == 262144L || n == 1048576L) {
				System.getLogger("FuriaMemory").log(
						System.Logger.Level.INFO,
						"NBT compacted maps: " + n + "; maps with 13-16 entries: " + expandedRange.sum());
			}
		}

		return source;
	}

	public static long converted() {
		return converted.sum();
	}

	public static long expandedRange() {
		return expandedRange.sum();
	}
}
