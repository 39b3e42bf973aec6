package com.alrotro.furiamemory.optimization;

import java.util.concurrent.atomic.LongAdder;

/// Counter of containers handled by the palette lock, read through {@link #containers()}.
public final class PaletteLockStats {

    /**
     * A LongAdder keeps concurrent increments cheap. sum() is not an atomic snapshot.
     */
    private static final LongAdder CONTAINERS = new LongAdder();

    private PaletteLockStats() {
    }

    /// Records one handled container.
    public static void recordContainer() {
        CONTAINERS.increment();
    }

    public static long containers() {
        return CONTAINERS.sum();
    }
}
