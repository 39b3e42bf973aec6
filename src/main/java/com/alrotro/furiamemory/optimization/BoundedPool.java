/*
 * Interns values into 16 striped buckets of weak references, so the pool never keeps a value alive
 * by itself and each stripe's table size is bounded. intern mixes the value's hash, picks a stripe
 * from its low 4 bits and passes the remaining bits to that stripe's Bucket. The Bucket probes one
 * group of 4 slots and either returns an equal live value or stores the new one, evicting
 * round-robin when the group is full. Tables start at 64 slots, grow on demand up to the stripe's
 * share of the capacity, and shrink or are released in sweep.
 */
package com.alrotro.furiamemory.optimization;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.lang.ref.WeakReference;
import java.util.Objects;

final class BoundedPool<T> implements Interner<T> {
    /**
     * intern selects a stripe with hash & 15, which relies on there being exactly 16 stripes.
     */
    private final Bucket<T>[] stripes = new Bucket[16];

    @SuppressWarnings("unchecked")
    private BoundedPool(int capacity) {
        for (int stripe = 0; stripe < stripes.length; stripe++) {
            stripes[stripe] = new Bucket<>(capacity / stripes.length);
        }
    }

    static <E> Interner<E> keys() {
        return new BoundedPool<>(8_192);
    }

    static <E> Interner<E> tags() {
        return new BoundedPool<>(16_384);
    }

    static <E> Interner<E> resources() {
        // Setting the system property furia.resources.unbounded to true swaps in Guava's weak
        // interner, which has no size bound.
        return Boolean.getBoolean("furia.resources.unbounded")
            ? Interners.newWeakInterner()
            : new BoundedPool<>(65_536);
    }

    // Mixes the hash bits so stripe and slot selection are well spread.
    private static int hash(Object value) {
        int hash = value.hashCode();
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        return hash ^ (hash >>> 15);
    }

    @Override
    public T intern(T value) {
        Objects.requireNonNull(value);
        int hash = hash(value);
        // The stripe receives only the bits above the 4 that chose it; a null value throws
        // NullPointerException before any lookup.
        return stripes[hash & 15].lookup(hash >>> 4, value);
    }

    int entries() {
        int sum = 0;
        for (Bucket<T> stripe : stripes) {
            sum += stripe.entries();
        }
        return sum;
    }

    /** This pool has no hit-rate pause, so no stripe is ever paused. */
    int paused() {
        return 0;
    }

    void sweep() {
        for (Bucket<T> stripe : stripes) {
            stripe.sweep();
        }
    }

    private static final class Bucket<E> {
        final int maximum;
        /**
         * Null until the first lookup, and set back to null by sweep when nothing is live; the
         * length stays a power of two so that base can mask.
         */
        WeakReference<E>[] table;
        /**
         * Slots filled since the last resize or sweep, including those whose referent has been
         * collected; requests and hits count lookups since the last adapt.
         */
        int occupied;
        int hand;
        int requests;
        int hits;

        Bucket(int maximum) {
            this.maximum = maximum;
        }

        @SuppressWarnings("unchecked")
        private WeakReference<E>[] array(int length) {
            return new WeakReference[length];
        }

        // First index of the 4-slot group for this hash.
        private int base(int hash) {
            // With 64 slots there are 16 groups: the mask picks the group and << 2 turns it into
            // the group's first slot, so hash 5 gives slot 20.
            return (hash & ((table.length >>> 2) - 1)) << 2;
        }

        synchronized E lookup(int hash, E value) {
            if (table == null) {
                table = array(64);
            }
            int base = base(hash);
            int free = -1;
            for (int slot = base; slot < base + 4; slot++) {
                WeakReference<E> reference = table[slot];
                // A cleared reference counts as a free slot, and the first free slot found is kept
                // for insertion.
                E candidate = reference == null ? null : reference.get();
                if (candidate == null) {
                    if (free < 0) {
                        free = slot;
                    }
                    continue;
                }
                if (value.equals(candidate)) {
                    hits++;
                    requests++;
                    if (requests >= 256) {
                        adapt();
                    }
                    return candidate;
                }
            }
            // Group full: evict a slot in round-robin order.
            if (free < 0) {
                // hand advances on each eviction, so successive full-group misses replace slots 0,
                // 1, 2 and 3 of their groups in turn.
                free = base + (hand++ & 3);
            }
            // A slot holding a cleared reference was already counted, so only a slot that was
            // never used raises occupied.
            if (table[free] == null) {
                occupied++;
            }
            table[free] = new WeakReference<>(value);
            if (++requests >= 256) {
                adapt();
            }
            return value;
        }

        private void adapt() {
            // The table grows only while below the stripe maximum, at least three quarters full,
            // and with at least 16 of the last 256 lookups being hits; the counters reset either
            // way.
            if (table.length < maximum && occupied * 4 >= table.length * 3 && hits >= 16) {
                resize(table.length * 2);
            }
            hits = 0;
            requests = 0;
        }

        @SuppressWarnings("unchecked")
        private void resize(int newLength) {
            WeakReference<E>[] old = table;
            table = array(newLength);
            occupied = 0;
            for (WeakReference<E> reference : old) {
                E value = reference == null ? null : reference.get();
                if (value == null) {
                    continue;
                }
                // Recomputes the same hash >>> 4 that intern passes in, so entries land in the
                // group that lookup will probe; an entry whose group is already full is left out
                // of the new table.
                int base = base(hash(value) >>> 4);
                int slot = base;
                while (slot < base + 4 && table[slot] != null) {
                    slot++;
                }
                if (slot < base + 4) {
                    table[slot] = reference;
                    occupied++;
                }
            }
        }

        synchronized int entries() {
            int live = 0;
            if (table != null) {
                for (WeakReference<E> reference : table) {
                    if (reference != null && reference.get() != null) live++;
                }
            }
            return live;
        }

        synchronized void sweep() {
            if (table == null) {
                return;
            }
            int live = 0;
            for (int slot = 0; slot < table.length; slot++) {
                WeakReference<E> reference = table[slot];
                if (reference == null) {
                    continue;
                }
                if (reference.get() == null) {
                    table[slot] = null;
                } else {
                    live++;
                }
            }
            // The table shrinks only above 64 slots and when fewer than one slot in eight holds a
            // live value, down to the smallest power of two that is at least four times the live
            // count and never below 64; 100 live values in 1,024 slots give 512.
            occupied = live;
            if (live == 0) {
                table = null;
                hits = 0;
                requests = 0;
            } else if (table.length > 64 && live * 8 < table.length) {
                int newLength = Math.max(64, Integer.highestOneBit(live * 4 - 1) << 1);
                resize(newLength);
            }
        }
    }
}
