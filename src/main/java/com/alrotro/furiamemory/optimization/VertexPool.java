/*
 * Interns int arrays: intern returns an earlier equal array while it remains reachable, otherwise
 * it retains the given one. A weakly held, 4-way set-associative table is split over 16 stripes,
 * each with its own lock and a lazily allocated array. The caller's counters receive hits, the
 * current number of filled slots and its peak. sweep drops references whose arrays were collected.
 * entrySet throws, so inherited map operations that use it throw too.
 */
package com.alrotro.furiamemory.optimization;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class VertexPool extends AbstractMap<Object, int[]> {
	private static final int STRIPES = 16;
	private static final int WAYS = 4;
	private static final int MAX_ENTRIES = 1 << 18;
	private static final int MIN_CAPACITY = 64;

	private final Stripe[] stripes = new Stripe[STRIPES];
	private volatile int capacity;
	private final AtomicInteger used = new AtomicInteger();

	VertexPool() {
		for (int i = 0; i < STRIPES; i++) {
			stripes[i] = new Stripe();
		}
	}

	@Override
	public int size() {
		return used.get();
	}

	@Override
	public Set<Map.Entry<Object, int[]>> entrySet() {
		throw new UnsupportedOperationException("internal lookup");
	}

	int[] intern(int[] values, int configuredCap, AtomicLong hits, AtomicInteger total, AtomicLong peak) {
		// Caps below MIN_CAPACITY bypass the pool and return the input.
		if (configuredCap < MIN_CAPACITY) {
			return values;
		}

		// The first call fixes capacity as the highest power of two not above min(configuredCap,
		// 2^18), for example a cap of 100 gives 64. Later calls with a smaller capacity bypass the
		// pool.
		int requestedCapacity = Integer.highestOneBit(Math.min(configuredCap, MAX_ENTRIES));
		int activeCapacity = capacity;
		if (activeCapacity == 0) {
			// Double-checked under the lock with a volatile field, so concurrent first calls agree
			// on one capacity.
			synchronized (this) {
				if (capacity == 0) {
					capacity = requestedCapacity;
				}
				activeCapacity = capacity;
			}
		}
		if (activeCapacity > requestedCapacity) {
			return values;
		}

		int hash = Arrays.hashCode(values);
		// Mixing spreads high hash bits into the low bits that the mask keeps.
		hash ^= hash >>> 16;
		hash *= 0x7FEB352D;
		hash ^= hash >>> 15;
		// Capacity splits into capacity/4 sets; with 1024 there are 256 sets, the low 4 bits pick
		// the stripe and the rest give a base from 0 to 60 in a stripe array of 64.
		int mask = (activeCapacity >>> 2) - 1;
		int setIndex = hash & mask;
		int stripeIndex = setIndex & STRIPES - 1;
		int base = (setIndex >>> 4) * WAYS;
		return stripes[stripeIndex].find(base, activeCapacity >>> 4, values, hits, total, peak, used);
	}

	/**
	 * Each stripe is swept under its own lock, one after another.
	 */
	void sweep(AtomicInteger total) {
		stripes[0].sweep(used, total);
		stripes[1].sweep(used, total);
		stripes[2].sweep(used, total);
		stripes[3].sweep(used, total);
		stripes[4].sweep(used, total);
		stripes[5].sweep(used, total);
		stripes[6].sweep(used, total);
		stripes[7].sweep(used, total);
		stripes[8].sweep(used, total);
		stripes[9].sweep(used, total);
		stripes[10].sweep(used, total);
		stripes[11].sweep(used, total);
		stripes[12].sweep(used, total);
		stripes[13].sweep(used, total);
		stripes[14].sweep(used, total);
		stripes[15].sweep(used, total);
	}

	private static final class Stripe {
		/**
		 * Null until the first find, and again after a sweep finds no live entry.
		 */
		private WeakReference<int[]>[] entries;
		/**
		 * Round-robin counter choosing which way to evict when a set is full.
		 */
		private int next;

		synchronized int[] find(
			int base,
			int length,
			int[] values,
			AtomicLong hits,
			AtomicInteger total,
			AtomicLong peak,
			AtomicInteger used
		) {
			if (entries == null) {
				// Sized from the fixed capacity, so later calls pass the same length.
				entries = new WeakReference[length];
			}
			int empty = -1;
			// Remembers the first null or cleared slot while looking for an equal array in the
			// set.
			for (int i = base; i < base + WAYS; i++) {
				WeakReference<int[]> ref = entries[i];
				int[] existing = ref == null ? null : ref.get();
				if (existing == null) {
					if (empty < 0) {
						empty = i;
					}
				} else if (Arrays.equals(values, existing)) {
					hits.incrementAndGet();
					return existing;
				}
			}
			// With no free way, ways are replaced in turn through next modulo 4.
			int slot = empty >= 0 ? empty : base + (next++ & WAYS - 1);
			// Only never-used slots raise the count; reusing a cleared slot or evicting leaves it
			// unchanged until a sweep removes it.
			if (entries[slot] == null) {
				int current = used.incrementAndGet();
				total.set(current);
				peak.accumulateAndGet(current, Math::max);
			}
			// The caller's array itself becomes the pooled instance; no copy is made.
			entries[slot] = new WeakReference<>(values);
			return values;
		}

		synchronized void sweep(AtomicInteger used, AtomicInteger total) {
			// The result may be null, which makes the next find allocate afresh.
			entries = (WeakReference<int[]>[]) VertexSweep.prune(entries, used, total);
		}
	}
}
