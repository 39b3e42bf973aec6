/*
 * Maps each sample to a stored equal instance and spreads calls over 16 independently locked
 * stripes, chosen by the low four bits of a mixed hash; the remaining bits pick a set inside that
 * stripe's table. Each stripe keeps a four-way set-associative array of weak references, so stored
 * instances can be collected once nothing else holds them. It also keeps a 256-entry filter of
 * recent hash marks, which admits a key to the table only on its second miss. The three factory
 * methods differ only in the total cap, which is split evenly across stripes. entries, paused and
 * sweep visit every stripe, taking each stripe's lock in turn.
 */
package com.alrotro.furiamemory.fabricport.optimization;

import com.alrotro.furiamemory.fabricport.PortSettings;
import com.google.common.collect.Interner;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Striped, weak-valued interner with a size cap per stripe.
 *
 * <p>A missed key is first only remembered in a small table of recent hashes;
 * it is stored in the weak table when it is seen again. Every 1024 requests a
 * stripe checks its hit rate: below the configured floor it drops its tables
 * and passes the next 8192 calls straight through, otherwise a crowded table
 * grows up to the cap.
 */
final class BoundedPool<T> implements Interner<T> {
    private static final int STRIPES = 16;
    /**
     * Generic arrays cannot be created directly, so the array is raw, hence the unchecked
     * suppression on the constructor.
     */
    private final Bucket<T>[] stripes = new Bucket[STRIPES];

    @SuppressWarnings("unchecked")
    private BoundedPool(int maxSize) {
        for (int i = 0; i < STRIPES; i++) {
            // Each stripe gets an equal share of the cap: 4,096 gives 256 slots per stripe.
            stripes[i] = new Bucket<>(maxSize / STRIPES);
        }
    }

    static <E> Interner<E> keys() {
        return new BoundedPool<>(4_096);
    }

    static <E> Interner<E> tags() {
        return new BoundedPool<>(8_192);
    }

    static <E> Interner<E> resources() {
        return new BoundedPool<>(16_384);
    }

    /** Must route entries the way every call does, or lookups never touch them. */
    private static int hash(Object value) {
        // The shift-xor and multiply spread the bits of hashCode, so that both the low four bits
        // used for the stripe and the higher bits used for the set vary with the key.
        int hash = value.hashCode();
        hash ^= hash >>> 16;
        hash *= 0x7FEB_352D;
        hash ^= hash >>> 15;
        return hash;
    }

    @Override
    public T intern(T sample) {
        Objects.requireNonNull(sample);
        int hash = hash(sample);
        // Shifting off the four stripe bits leaves bits independent of the stripe choice for the
        // set index and the filter marks.
        return stripes[hash & (STRIPES - 1)].lookup(hash >>> 4, sample);
    }

    int entries() {
        var sum = 0;
        for (Bucket<T> stripe : stripes) {
            sum += stripe.entries();
        }
        return sum;
    }

    int paused() {
        var sum = 0;
        for (Bucket<T> stripe : stripes) {
            sum += stripe.paused();
        }
        return sum;
    }

    void sweep() {
        for (Bucket<T> stripe : stripes) {
            stripe.sweep();
        }
    }

    static final class Bucket<E> {
        final int cap;
        WeakReference<E>[] table;
        int[] recent;
        /**
         * requests and hits cover the current window of 1024 calls, hand rotates the slot
         * overwritten in a full set, and bypass counts down calls that pass straight through.
         */
        int requests, hits, hand, bypass;

        Bucket(int cap) {
            this.cap = cap;
        }

        @SuppressWarnings("unchecked")
        WeakReference<E>[] array(int size) {
            return new WeakReference[size];
        }

        /** Four-way set associativity: four consecutive slots per set. */
        int base(int hash) {
            // Table lengths are powers of two, at least 64, so masking gives a set number: 64
            // slots make 16 sets, and hash 37 maps to set 5, starting at slot 20.
            return (hash & (table.length / 4 - 1)) * 4;
        }

        /**
         * Returns the live stored equal instance from the sample's set, or otherwise the sample
         * itself; during a bypass only the countdown changes.
         */
        synchronized E lookup(int h, E sample) {
            if (bypass > 0) {
                bypass--;
                return sample;
            }
            // The filter is created lazily, both at first use and after a pause has dropped it.
            if (recent == null) {
                recent = new int[256];
            }
            E result = sample;
            boolean found = false;
            int free = -1;
            if (table != null) {
                int base = base(h);
                for (int i = base; i < base + 4; i++) {
                    WeakReference<E> slot = table[i];
                    E held = slot == null ? null : slot.get();
                    if (held == null) {
                        // Remembers the first empty or cleared slot in the set as the place to
                        // insert on a miss.
                        if (free < 0) free = i;
                    } else if (sample.equals(held)) {
                        found = true;
                        result = held;
                        // Only a distinct stored instance counts as a hit; passing in the stored
                        // object itself does not raise the rate.
                        if (held != sample) hits++;
                        break;
                    }
                }
            }
            if (!found) {
                // Each miss sets two filter positions, a in 0..127 and b in 128..255. A later miss
                // whose mark is still at either position stores the sample, so the first call for
                // a key stores nothing, the second stores and returns its own sample, and the
                // third gets the stored one.
                int a = (h ^ (h >>> 7)) & 127;
                int b = 128 + ((h * 0x9E37_79B9) >>> 25);
                // The top bit is free after the four-bit shift, so setting it makes every mark
                // nonzero and a new, zeroed filter never matches.
                int mark = h | 0x8000_0000;
                if (recent[a] == mark || recent[b] == mark) {
                    if (table == null) {
                        // The first admission creates 64 slots; with no table the search found no
                        // free slot, so the set's first slot is used.
                        table = array(64);
                        free = base(h);
                    }
                    // With no free slot, the hand picks one of the four slots in rotation and
                    // replaces its live entry.
                    int at = free >= 0 ? free : base(h) + (hand++ & 3);
                    table[at] = new WeakReference<>(sample);
                } else {
                    recent[a] = mark;
                    recent[b] = mark;
                }
            }
            if (++requests >= 1024) {
                // Below the hit-rate floor the stripe stops interning for a while.
                int floor = Math.max(5, PortSettings.minHitRate);
                // Hit rate below the floor in percent; with the floor at 5, fewer than 52 hits in
                // 1024 requests drops both tables and starts a pause of 8192 calls.
                if (hits * 100 < requests * floor) {
                    table = null;
                    recent = null;
                    bypass = 8192;
                    hand = 0;
                } else if (table != null && table.length < cap && live() * 4 >= table.length * 3) {
                    resize(Math.min(cap, table.length * 2));
                }
                hits = 0;
                requests = 0;
            }
            return result;
        }

        int live() {
            int count = 0;
            if (table != null) {
                for (WeakReference<E> slot : table) {
                    if (slot != null && slot.get() != null) count++;
                }
            }
            return count;
        }

        void resize(int size) {
            WeakReference<E>[] old = table;
            table = array(size);
            for (WeakReference<E> slot : old) {
                E held = slot == null ? null : slot.get();
                if (held != null) {
                    // Entries are placed by rehashing their referents with the same shift that
                    // lookup applies; an entry whose new set is already full is not carried over.
                    int base = base(hash(held) >>> 4);
                    for (int i = base; i < base + 4; i++) {
                        if (table[i] == null) {
                            table[i] = slot;
                            break;
                        }
                    }
                }
            }
        }

        synchronized int entries() {
            return live();
        }

        synchronized int paused() {
            return bypass > 0 ? 1 : 0;
        }

        synchronized void sweep() {
            if (table == null) return;
            int live = 0;
            for (int i = 0; i < table.length; i++) {
                WeakReference<E> slot = table[i];
                // Removes references whose referents were collected, so their slots read as free.
                if (slot != null && slot.get() == null) {
                    table[i] = null;
                } else if (slot != null) {
                    live++;
                }
            }
            if (live == 0) {
                table = null;
                hand = 0;
            } else if (table.length > 64 && live * 4 < table.length) {
                // Shrinks to the smallest power of two at least four times the live count, but no
                // less than 64: 20 live entries in 256 slots give 128.
                resize(Math.max(64, Integer.highestOneBit(Math.max(1, live * 4 - 1)) << 1));
            }
        }
    }
}
