/*
 * Process-wide LongAdder counters for sparse item lists. They track lists created, their slots and
 * occupied slots, how many are currently sparse, and lower and upper running estimates of bytes
 * saved.
 */
package com.alrotro.furiamemory.optimization;

import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

public final class SparseInventoryStats {

    private static final LongAdder LISTS = new LongAdder();
    private static final LongAdder SLOTS = new LongAdder();
    private static final LongAdder OCCUPIED = new LongAdder();
    private static final LongAdder ACTIVE_SPARSE_LISTS = new LongAdder();
    private static final LongAdder LOWER_BYTES = new LongAdder();
    private static final LongAdder UPPER_BYTES = new LongAdder();

    private SparseInventoryStats() {
    }

    static void recordCreated(final int slots, final int occupied) {
        LISTS.increment();
        SLOTS.add(slots);
        OCCUPIED.add(occupied);
        ACTIVE_SPARSE_LISTS.increment();
    }

    /**
     * Only the difference between the old and new estimates is added, so the totals follow each
     * list's latest estimate.
     */
    static void replaceSavings(final long oldLower, final long oldUpper,
                               final long newLower, final long newUpper) {
        LOWER_BYTES.add(newLower - oldLower);
        UPPER_BYTES.add(newUpper - oldUpper);
    }

    /**
     * For 36 slots with sparse capacity 4: 40 + 144 - 64 - 32 = 88 bytes. Negative results clamp
     * to 0.
     */
    static long estimateLower(final int slots, final int sparseCapacity) {
        return Math.max(0L,
                40L + 4L * slots
                        - 64L
                        - 8L * sparseCapacity);
    }

    /**
     * Same form with larger factors. For 36 slots with capacity 4: 48 + 288 - 80 - 48 = 208.
     */
    static long estimateUpper(final int slots, final int sparseCapacity) {
        return Math.max(0L,
                48L + 8L * slots
                        - 80L
                        - 12L * sparseCapacity);
    }

    public static long lists() {
        return LISTS.sum();
    }

    public static long slots() {
        return SLOTS.sum();
    }

    public static long occupied() {
        return OCCUPIED.sum();
    }

    public static long activeSparseLists() {
        return ACTIVE_SPARSE_LISTS.sum();
    }

    /**
     * Paired with markSparse and recordCreated, so the active count rises and falls as lists
     * change form.
     */
    static void markDense() {
        ACTIVE_SPARSE_LISTS.decrement();
    }

    static void markSparse() {
        ACTIVE_SPARSE_LISTS.increment();
    }

    /**
     * Divides by 1048576 to get MB with two decimals. The sums are not atomic snapshots while
     * updates are running.
     */
    public static String estimatedRangeMb() {
        return String.format(
                Locale.ROOT,
                "%.2f–%.2f MB",
                LOWER_BYTES.sum() / 1_048_576d,
                UPPER_BYTES.sum() / 1_048_576d);
    }
}
