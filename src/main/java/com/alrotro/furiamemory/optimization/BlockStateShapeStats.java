/*
 * Accumulates, in LongAdder counters that tolerate concurrent updates, the number of deduplication
 * hits and a lower and an upper estimate of the bytes they saved, along with the bookkeeping cost
 * of the pools. The record methods are package-private; the readers subtract pool overhead from
 * each bound and clamp the result at zero.
 */
package com.alrotro.furiamemory.optimization;

import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

public final class BlockStateShapeStats {
    private static final LongAdder SHAPE_HITS = new LongAdder();
    private static final LongAdder OCCLUSION_ARRAY_HITS = new LongAdder();
    private static final LongAdder FACE_ARRAY_HITS = new LongAdder();
    private static final LongAdder LOWER_BYTES = new LongAdder();
    private static final LongAdder UPPER_BYTES = new LongAdder();
    private static final LongAdder POOL_OVERHEAD_BYTES = new LongAdder();

    private BlockStateShapeStats() {}

    /**
     * Counts half the shape estimate toward the lower bound and all of it toward the upper bound;
     * a negative estimate adds nothing.
     */
    static void recordShape(long estimatedBytes) {
        SHAPE_HITS.increment();
        LOWER_BYTES.add(Math.max(0L, estimatedBytes / 2L));
        UPPER_BYTES.add(Math.max(0L, estimatedBytes));
    }

    static void recordOcclusionArray(int length) {
        OCCLUSION_ARRAY_HITS.increment();
        // An array of 6 shapes gives 16 + 24 = 40 bytes for the lower bound and 80 for the upper.
        long bytes = 16L + 4L * length;
        LOWER_BYTES.add(bytes);
        UPPER_BYTES.add(bytes * 2L);
    }

    static void recordFaceArray(int length) {
        FACE_ARRAY_HITS.increment();
        // One byte per flag plus 16, the same for both bounds; 6 flags give 22.
        long bytes = 16L + length;
        LOWER_BYTES.add(bytes);
        UPPER_BYTES.add(bytes);
    }

    static void recordPoolOverhead(long bytes) {
        POOL_OVERHEAD_BYTES.add(Math.max(0L, bytes));
    }

    public static long shapeHits() {
        return SHAPE_HITS.sum();
    }

    public static long occlusionArrayHits() {
        return OCCLUSION_ARRAY_HITS.sum();
    }

    public static long faceArrayHits() {
        return FACE_ARRAY_HITS.sum();
    }

    public static long estimatedLowerBytes() {
        // Pool overhead is subtracted from both bounds, and the result never drops below zero.
        return Math.max(0L, LOWER_BYTES.sum() - POOL_OVERHEAD_BYTES.sum());
    }

    public static long estimatedUpperBytes() {
        return Math.max(0L, UPPER_BYTES.sum() - POOL_OVERHEAD_BYTES.sum());
    }

    public static String estimatedRangeMb() {
        // Locale.ROOT keeps the decimal separator a period whatever the default locale is.
        return String.format(Locale.ROOT, "%.2f–%.2f MB",
            estimatedLowerBytes() / (1024d * 1024d),
            estimatedUpperBytes() / (1024d * 1024d));
    }

    /**
     * Clears only the overhead; hit counts and saved-byte totals keep accumulating.
     */
    static void resetPoolOverhead() {
        POOL_OVERHEAD_BYTES.reset();
    }
}
