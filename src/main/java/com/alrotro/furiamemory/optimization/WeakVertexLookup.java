package com.alrotro.furiamemory.optimization;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Deduplicates int arrays by content so equal arrays share one instance, while weak references let
 * unused ones be collected. Entries live in 16 locked stripes, each a table of four-slot buckets.
 * Per-stripe capacity is the highest power of two at or below configured / 16, capped at 65536 in
 * total. For example, configured 10000 gives 625, then 512. Below 4 slots the array is returned
 * untouched. Callers supply the hit, peak and live counters.
 */
final class WeakVertexLookup {
	private static final int STRIPES = 16;
	private static final int MAX = 65536;
	private static final Stripe[] stripes = new Stripe[STRIPES];

	static {
		for (int i = 0; i < STRIPES; i++) {
			stripes[i] = new Stripe();
		}
	}

	private static final class Stripe {
		WeakReference<int[]>[] table;
		int count;
	}

	static int[] intern(int[] value, int configured, AtomicLong hits, AtomicLong peak, AtomicInteger live) {
		int capacity = Integer.highestOneBit(Math.min(MAX, Math.max(0, configured)) / STRIPES);
		if (capacity < 4) {
			return value;
		}

		int h = Arrays.hashCode(value);
		h ^= h >>> 16;
		h *= 0x7feb352d;
		h ^= h >>> 15;
		// The low 4 hash bits choose the stripe, bits from 4 upward choose the bucket, and bits 20
		// and 21 choose a victim.
		Stripe stripe = stripes[h & 15];
		synchronized (stripe) {
			// A configured capacity change drops the stripe's table, and live is reduced by the
			// entries lost.
			if (stripe.table == null || stripe.table.length != capacity) {
				live.addAndGet(-stripe.count);
				stripe.count = 0;
				@SuppressWarnings({"unchecked", "rawtypes"})
				WeakReference<int[]>[] table = new WeakReference[capacity];
				stripe.table = table;
			}

			// Each hash maps to a bucket of four consecutive slots
			int base = (h >>> 4 & capacity - 1) & ~3;
			int empty = -1;

			for (int i = base; i < base + 4; i++) {
				WeakReference<int[]> reference = stripe.table[i];
				int[] candidate = reference == null ? null : reference.get();
				if (candidate == null) {
					if (empty < 0) {
						empty = i;
					}
				} else if (Arrays.equals(candidate, value)) {
					hits.incrementAndGet();
					return candidate;
				}
			}

			// With four live entries, one is overwritten. count tracks non-null slots, so reusing
			// a slot whose array was collected leaves it unchanged.
			int slot = empty >= 0 ? empty : base + ((h >>> 20) & 3);
			if (stripe.table[slot] == null) {
				stripe.count++;
				peak.accumulateAndGet(live.incrementAndGet(), Math::max);
			}
			stripe.table[slot] = new WeakReference<>(value);
			return value;
		}
	}

	static int clear(AtomicInteger live) {
		int cleared = 0;

		for (Stripe stripe : stripes) {
			synchronized (stripe) {
				// The cleared total includes slots whose arrays were already collected.
				cleared += stripe.count;
				live.addAndGet(-stripe.count);
				stripe.count = 0;
				stripe.table = null;
			}
		}

		return cleared;
	}

	static void sweep(AtomicInteger live) {
		for (Stripe stripe : stripes) {
			synchronized (stripe) {
				if (stripe.table == null) {
					continue;
				}

				int released = 0;
				for (int i = 0; i < stripe.table.length; i++) {
					WeakReference<int[]> reference = stripe.table[i];
					// refersTo(null) tests for a cleared reference without creating a strong one.
					// An emptied stripe drops its table, and intern rebuilds it on demand.
					if (reference != null && reference.refersTo(null)) {
						stripe.table[i] = null;
						released++;
					}
				}

				stripe.count -= released;
				live.addAndGet(-released);
				if (stripe.count == 0) {
					stripe.table = null;
				}
			}
		}
	}
}
