/*
 * Accumulates process-wide counts of block state definitions whose property maps were replaced,
 * the number of maps replaced and the definitions skipped, plus lower and upper byte-saving
 * estimates formatted in MB.
 */
package com.alrotro.furiamemory.optimization;

import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

public final class BlockStatePropertyMapStats {
    private static final LongAdder DEFINITIONS = new LongAdder();
    private static final LongAdder STATES = new LongAdder();
    private static final LongAdder MAPS_REPLACED = new LongAdder();
    private static final LongAdder LOWER_BYTES = new LongAdder();
    private static final LongAdder UPPER_BYTES = new LongAdder();
    private static final LongAdder SKIPPED = new LongAdder();

    private BlockStatePropertyMapStats() {
    }

    static void recordInstalled(
            final int states,
            final int properties,
            final int maps,
            final boolean sharedPropagator
    ) {
        // A call with no maps adds to nothing, not even to the definition count.
        if (maps <= 0) {
            return;
        }
        DEFINITIONS.increment();
        STATES.add(states);
        MAPS_REPLACED.add(maps);
        // vanillaCapacity becomes the smallest power of two that is at least max(4,
        // ceil(properties / 0.65)); 3 properties give a target of 5 and a capacity of 8.
        int vanillaCapacity = 1;
        final int target = Math.max(4, (int) Math.ceil(properties / 0.65D));
        while (vanillaCapacity < target) {
            vanillaCapacity <<= 1;
        }
        final long vanillaLower = 48L + (8L * properties) + 16L + vanillaCapacity;
        final long vanillaUpper = 72L + (8L * properties) + 16L + (4L * vanillaCapacity);
        final long compactLower = 48L;
        final long compactUpper = 64L;
        // The lower per-map saving pairs the smallest vanilla estimate with the largest compact
        // one, and the upper pairs them the other way. The upper is floored so it never falls
        // below the lower.
        final long perMapLower = Math.max(0L, vanillaLower - compactUpper);
        final long perMapUpper = Math.max(perMapLower, vanillaUpper - compactLower);
        // Paid once per definition, with 96 + 4 bytes per state added unless the propagator is
        // shared. Example: 3 properties, 24 states and 24 maps, not shared, give per-map savings
        // of 32 and 96 and a shared cost of 376, which adds 392 and 1928 bytes.
        final long sharedCost = 112L + (24L * properties)
                + (sharedPropagator ? 0L : 96L + (4L * states));
        LOWER_BYTES.add(Math.max(0L, (perMapLower * maps) - sharedCost));
        UPPER_BYTES.add(Math.max(0L, (perMapUpper * maps) - sharedCost));
    }

    static void recordSkipped() {
        SKIPPED.increment();
    }

    public static long definitions() { return DEFINITIONS.sum(); }
    public static long states() { return STATES.sum(); }
    public static long mapsReplaced() { return MAPS_REPLACED.sum(); }
    public static long skippedDefinitions() { return SKIPPED.sum(); }
    public static long estimatedLowerBytes() { return LOWER_BYTES.sum(); }
    public static long estimatedUpperBytes() { return UPPER_BYTES.sum(); }
    public static String estimatedRangeMb() {
        return String.format(Locale.ROOT, "%.2f\u2013%.2f MB",
                estimatedLowerBytes() / 1048576.0, estimatedUpperBytes() / 1048576.0);
    }
}
