/*
 * A per-thread, direct-mapped cache that reuses a computed result when the same three objects,
 * compared by identity, are seen again. Each thread owns 256 slots, and remember overwrites
 * whatever a slot held. Hits and lookups are counted per thread and flushed to shared totals every
 * 4096 lookups, which status reports as a percentage. Any runtime failure disables the cache for
 * all threads.
 */
package com.alrotro.furiamemory.portguard;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

public final class RenderMemory {
    /**
     * 256 slots of four entries each match the 1024-element array in Slots.
     */
    private static final int MASK = 255;
    private static final ThreadLocal<Slots> SLOTS = ThreadLocal.withInitial(Slots::new);
    /**
     * Volatile so one thread's failure stops every thread; nothing shown ever clears it.
     */
    private static volatile boolean disabled;
    private static final LongAdder reuse = new LongAdder(), calls = new LongAdder();

    private RenderMemory() {
    }

    // Each slot holds four entries: the three keys followed by the cached result
    private static int index(Object stack, Object source, Object mode) {
        int value = System.identityHashCode(stack);
        value = value * 31 + System.identityHashCode(source);
        value = value * 31 + System.identityHashCode(mode);
        // Folding in the high bits spreads the hash before masking; the slot number is 0 to 255,
        // so the offset is 0 to 1020 and offset + 3 never exceeds 1023.
        return ((value ^ value >>> 16) & MASK) * 4;
    }

    public static Object lookup(Object stack, Object source, Object mode) {
        if (disabled) return null;
        try {
            Slots slots = SLOTS.get();
            int offset = index(stack, source, mode);
            Object[] data = slots.data;
            Object result = data[offset + 3];
            // A null result never counts as a hit, so a null cannot be cached.
            boolean hit = result != null && data[offset] == stack && data[offset + 1] == source && data[offset + 2] == mode;
            if (hit) slots.hits++;
            // Flush per-thread counters to the shared totals in batches
            if (++slots.n == 4096) {
                calls.add(slots.n); reuse.add(slots.hits); slots.n = 0; slots.hits = 0;
            }
            return hit ? result : null;
        } catch (RuntimeException | LinkageError ignored) {
            disabled = true;
            return null;
        }
    }

    public static void remember(Object stack, Object source, Object mode, Object result) {
        if (disabled) return;
        try {
            Object[] data = SLOTS.get().data;
            int offset = index(stack, source, mode);
            data[offset] = stack;
            data[offset + 1] = source;
            data[offset + 2] = mode;
            data[offset + 3] = result;
        } catch (RuntimeException | LinkageError ignored) {
            disabled = true;
        }
    }

    /**
     * Returns the fallback when the Optional is empty or the mapper yields null; a null mapper
     * throws even for an empty Optional.
     */
    public static Object select(Optional<?> value, Function<Object, ?> mapper, Object fallback) {
        Objects.requireNonNull(mapper);
        if (value.isEmpty()) return fallback;
        Object result = mapper.apply(value.get());
        return result == null ? fallback : result;
    }

    /**
     * For example, 4096 flushed calls with 1024 hits report 25%.
     */
    public static String status() {
        long n = calls.sum(), hits = reuse.sum();
        return disabled ? "Rendering allocation reuse: disabled" : "Rendering allocation reuse: "
                + (n == 0 ? "waiting for activity" : Math.round(100.0 * hits / n) + "%");
    }

    /**
     * Owned by one thread through the ThreadLocal, so its fields are never shared.
     */
    private static final class Slots {
        final Object[] data = new Object[1024];
        int hits, n;
    }
}
