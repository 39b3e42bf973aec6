/*
 * Keeps process-wide LongAdder counters of installed and skipped block state definitions, along
 * with lower and upper estimates of bytes saved, and formats those estimates in MB.
 */
package com.alrotro.furiamemory.optimization;

import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

public final class BlockStateFastMapStats {
    private static final LongAdder DEFINITIONS = new LongAdder();
    private static final LongAdder STATES = new LongAdder();
    private static final LongAdder LOWER_BYTES = new LongAdder();
    private static final LongAdder UPPER_BYTES = new LongAdder();
    private static final LongAdder SKIPPED = new LongAdder();

    private BlockStateFastMapStats() {
    }

    /**
     * The saving per state grows with a table of 4 bytes per property-value pair. The definition
     * cost is subtracted once, and each total is floored at zero. Example: 16 states, 2
     * properties, 8 values and 8 value slots give a table of 64, per-state 100 and 176, and
     * definition costs of 336 and 768, which adds 1264 and 2048 bytes.
     */
    static void recordInstalled(final int states, final int properties, final int values, final int valueSlots) {
        DEFINITIONS.increment();
        STATES.add(states);
        final long legacyTable = 4L * properties * values;
        final long lowerState = Math.max(0L, 48L + legacyTable - 12L);
        final long upperState = Math.max(lowerState, 128L + legacyTable - 16L);
        final long lowerDefinition = 96L + 24L * properties + 24L * valueSlots;
        final long upperDefinition = 160L + 48L * properties + 64L * valueSlots;
        LOWER_BYTES.add(Math.max(0L, lowerState * states - lowerDefinition));
        UPPER_BYTES.add(Math.max(0L, upperState * states - upperDefinition));
    }

    static void recordSkipped() {
        SKIPPED.increment();
    }

    public static long definitions() { return DEFINITIONS.sum(); }
    public static long states() { return STATES.sum(); }
    public static long estimatedLowerBytes() { return LOWER_BYTES.sum(); }
    public static long estimatedUpperBytes() { return UPPER_BYTES.sum(); }
    public static long skippedDefinitions() { return SKIPPED.sum(); }
    public static String estimatedRangeMb() {
        // Locale.ROOT keeps the decimal point a dot; 1048576 bytes count as one MB.
        return String.format(Locale.ROOT, "%.2f\u2013%.2f MB",
                estimatedLowerBytes() / 1048576.0, estimatedUpperBytes() / 1048576.0);
    }
}
