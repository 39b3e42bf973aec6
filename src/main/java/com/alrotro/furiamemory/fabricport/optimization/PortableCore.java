/*
 * Keeps the shared state behind the memory hooks: swappable interning pools, per-module failure
 * switches, counters, and the manual and automatic cache resets. Hooks pass values through tag,
 * key, resource, position and variant, which intern them through the current pool set, or pass
 * lists through trim and trimValues. Every entry point checks PortSettings and the module's
 * failure slot first, and returns its input unchanged when either says no. Resets replace the
 * whole pool set in one volatile write; lastReset and lastManual each drive their own cooldown.
 * The synchronized methods share the class monitor, so maintenance, clean, snapshot and the
 * collect paths never overlap.
 */
package com.alrotro.furiamemory.fabricport.optimization;

import com.alrotro.furiamemory.auditfix.ManualGc;
import com.alrotro.furiamemory.fabricfix.CleanSteps;
import com.alrotro.furiamemory.fabricfix.FabricClean;
import com.alrotro.furiamemory.fabricport.PortSettings;
import com.google.common.collect.Interner;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

public final class PortableCore {
    /**
     * One interner per value kind; pos reuses the keys factory and variants the resources factory,
     * so only their static types differ from keys and res.
     */
    private record Pools(Interner<Object> tags, Interner<String> keys, Interner<String> res, Interner<Object> pos, Interner<String> variants) {}
    private static volatile Pools pools = new Pools(BoundedPool.tags(), BoundedPool.keys(), BoundedPool.resources(), BoundedPool.keys(), BoundedPool.resources());
    private static final LongAdder requests = new LongAdder(), hits = new LongAdder(), compacted = new LongAdder(), trimmed = new LongAdder();
    private static volatile long lastReset = 0L;
    /**
     * Holds the error class name per module index (0 to 15); a non-null slot turns that module
     * into a pass-through for the rest of the run, since nothing shown here clears it.
     */
    private static final AtomicReferenceArray<String> FAILED = new AtomicReferenceArray<>(16);
    /**
     * Per-module counters indexed by module number, so modules passed to trim must be below 14.
     */
    private static final LongAdder[] extra = new LongAdder[14];
    static { for (int i = 0; i < extra.length; i++) extra[i] = new LongAdder(); }

    private static boolean allowed(int module) { return FAILED.get(module) == null; }
    /**
     * compareAndSet makes the first failure win: only one thread logs it, and later errors in the
     * same module change nothing.
     */
    private static void trip(int module, Throwable error) {
        if (FAILED.compareAndSet(module, null, error.getClass().getSimpleName()))
            System.err.println("[Furia Memory] Module " + module + " disabled for session: " + error);
    }

    public static String failures() {
        int failed = 0;
        for (int i = 0; i < FAILED.length(); i++) if (FAILED.get(i) != null) failed++;
        return "Runtime disabled core modules: " + failed;
    }

    /**
     * Counts a hit when intern returns a different instance, meaning an equal object was already
     * pooled and the caller's copy can be dropped. On a runtime or linkage error the module is
     * tripped and the caller gets its own value back, so callers never see the exception.
     */
    private static <T> T pool(int module, Interner<T> interner, T value) {
        if (!allowed(module)) return value;
        try {
            requests.increment();
            T result = interner.intern(value);
            if (result != value) hits.increment();
            return result;
        } catch (RuntimeException | LinkageError error) {
            trip(module, error);
            return value;
        }
    }

    // Cada método cae a la implementación original si su módulo está desactivado.

    public static Object tag(String key, Object value) {
        // Only the value is interned; the key serves just as a gate, so a null or over-long key
        // leaves the value untouched.
        return PortSettings.enabled(0) && key != null && key.length() <= PortSettings.maxLength && value != null ? pool(0, pools.tags, value) : value;
    }

    public static String key(String key) {
        return PortSettings.enabled(2) && key != null && key.length() <= PortSettings.maxLength ? pool(2, pools.keys, key) : key;
    }

    public static String resource(String resource) {
        return PortSettings.enabled(4) && resource != null && resource.length() <= PortSettings.maxLength ? pool(4, pools.res, resource) : resource;
    }

    /**
     * Requires the exact ArrayList class, so subclasses and every other List type are skipped, and
     * so is null. Only a successful trimToSize bumps extra[module].
     */
    public static void trim(int module, Object container) {
        if (!allowed(module) || !PortSettings.enabled(module)) return;
        if (container != null && container.getClass() == ArrayList.class) {
            try { ((ArrayList<?>) container).trimToSize(); extra[module].increment(); }
            catch (RuntimeException | LinkageError error) { trip(module, error); }
        }
    }
    /**
     * Walks the map's values and trims each that is a plain ArrayList; an error while iterating
     * trips the whole module, not just that value.
     */
    public static void trimValues(int module, Map<?, ?> values) {
        if (!allowed(module) || !PortSettings.enabled(module) || values == null) return;
        try { for (Object value : values.values()) trim(module, value); }
        catch (RuntimeException | LinkageError error) { trip(module, error); }
    }

    /**
     * Has no length gate, unlike the string paths; a pooled result bumps both hits and extra[6].
     */
    public static Object position(Object position) {
        if (!PortSettings.enabled(6) || position == null) return position;
        Object result = pool(6, pools.pos, position);
        if (result != position) extra[6].increment();
        return result;
    }

    public static String variant(String model) {
        if (!PortSettings.enabled(13) || model == null || model.length() > PortSettings.maxLength) return model;
        String result = pool(13, pools.variants, model);
        if (result != model) extra[13].increment();
        return result;
    }
    /**
     * Sums every per-module counter into one figure, so the report does not say which module did
     * the work.
     */
    public static String expanded() { long total = 0; for (LongAdder value : extra) total += value.sum(); return "Extra: " + total + " | Sparse inventories: " + AdaptiveInventory.created(); }

    public static void compacted() { compacted.increment(); }
    public static void trimmed() { trimmed.increment(); }
    public static long requests() { return requests.sum(); }
    public static long hits() { return hits.sum(); }
    public static String stats() { return "Reused: " + hits.sum() + " / " + requests.sum(); }
    public static String nbt() { return "Compacted: " + compacted.sum() + " | Trimmed: " + trimmed.sum(); }
    /**
     * Pools of any other Interner type report zero here and in paused.
     */
    private static int count(Interner<?> pool) { return pool instanceof BoundedPool bounded ? bounded.entries() : 0; }
    private static int paused(Interner<?> pool) { return pool instanceof BoundedPool bounded ? bounded.paused() : 0; }
    private static Interner<?>[] all(Pools current) { return new Interner<?>[]{current.tags, current.keys, current.res, current.pos, current.variants}; }
    public static int retainedEntries() { int total = 0; for (Interner<?> pool : all(pools)) total += count(pool); return total; }
    public static int pausedBuckets() { int total = 0; for (Interner<?> pool : all(pools)) total += paused(pool); return total; }
    public static long cacheCooldownLeft() {
        long started = lastReset; if (started == 0L) return 0L;
        // Rounds the remaining time up to whole seconds. With a cooldown of 30 and 29.2 s elapsed,
        // 0.8e9 ns remain and (0.8e9 + 999_999_999) / 1e9 gives 1. At exactly 30 s it gives 0, and
        // past that the negative sum truncates to 0 or below and Math.max clamps it to 0. A
        // lastReset of 0 means no reset has happened yet.
        return Math.max(0L, (PortSettings.cooldown * 1_000_000_000L - (System.nanoTime() - started) + 999_999_999L) / 1_000_000_000L);
    }
    private static long snapshot = -1;

    /**
     * The first call only records a baseline. After that each call reports the change since the
     * previous call; for example, 512 MiB then 540 MiB reports 28. The shift by 20 turns bytes
     * into MiB, dropping the remainder.
     */
    public static synchronized String snapshot() {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) >> 20;
        long previous = snapshot;
        snapshot = used;
        return previous < 0 ? "Baseline: " + used + " MiB" : "Heap change: " + (used - previous) + " MiB";
    }

    public static synchronized String clean() {
        // Gated by the time since the last cache reset, which cleanPaused and automatic cleans
        // also set.
        if (cacheCooldownLeft() > 0) return "Cleanup cooldown active; wait before trying again.";
        return resetCaches();
    }

    public static long usedMiB() { Runtime runtime = Runtime.getRuntime(); return (runtime.totalMemory() - runtime.freeMemory()) >> 20; }
    public static long committedMiB() { return Runtime.getRuntime().totalMemory() >> 20; }
    public static synchronized String cleanAndCollect() {
        // Uses the lastManual cooldown, which only this method sets, so an automatic reset does
        // not block a manual clean.
        if (cooldownLeft() > 0L) return "Cleanup cooldown active; wait before trying again.";
        long used = FabricClean.used();
        long committed = FabricClean.committed();
        String result;
        // A failed reset still goes on to collection, with a partial-result message in place of
        // the reset summary.
        try { result = resetCaches(); }
        catch (RuntimeException | LinkageError error) { result = FabricClean.partial(error); }
        // Set even when the reset failed, so a failed attempt still starts the manual cooldown.
        lastManual = System.nanoTime();
        return FabricClean.collect(used, committed, result);
    }
    public static String collectAfter(long before, String result) { return ManualGc.collectAfter(before, result); }

    public static void sweepUnused() { for (Interner<?> pool : all(pools)) if (pool instanceof BoundedPool bounded) bounded.sweep(); }
    private static long lastAuto = System.nanoTime();
    private static volatile long lastManual = 0;
    /**
     * Sweeps the pools on every call, whether or not automatic cleaning is on.
     */
    public static synchronized void maintenance() {
        sweepUnused();
        // La limpieza automática es opcional.
        if (!PortSettings.automatic) { lastAuto = System.nanoTime(); return; }
        long now = System.nanoTime(); long since = now - lastAuto; Runtime r = Runtime.getRuntime();
        // cleanMinutes is converted to nanoseconds; a value of 0 or less turns off the time
        // trigger.
        boolean byTime = PortSettings.cleanMinutes > 0 && since >= PortSettings.cleanMinutes * 60_000_000_000L;
        // The heap trigger also waits at least 5 minutes since the last automatic clean. It
        // compares used heap with max heap; for example, 3 GiB used of 4 GiB is 75%, which fires
        // when cleanPercent is 70.
        boolean byHeap = PortSettings.cleanPercent > 0 && since >= 5 * 60_000_000_000L &&
                (r.totalMemory() - r.freeMemory()) * 100.0 / r.maxMemory() >= PortSettings.cleanPercent;
        // lastAuto only moves on an attempted clean, so a clean blocked by the cooldown is retried
        // on the next call.
        if ((byTime || byHeap) && cacheCooldownLeft() == 0) { clean(); lastAuto = System.nanoTime(); }
    }
    public static long cooldownLeft() {
        long started = lastManual; if (started == 0L) return 0L;
        long remaining = PortSettings.cooldown * 1_000_000_000L - (System.nanoTime() - started);
        return Math.max(0L, (remaining + 999_999_999L) / 1_000_000_000L);
    }
    /**
     * Counts are read before the swap, because after it the new pools start empty and the counts
     * would be lost.
     */
    private static String resetCaches() {
        int entries = retainedEntries();
        int buckets = pausedBuckets();
        // One volatile write publishes the whole new set, so concurrent callers intern into either
        // the old set or the new one, never a mix.
        pools = new Pools(BoundedPool.tags(), BoundedPool.keys(), BoundedPool.resources(), BoundedPool.keys(), BoundedPool.resources());
        String cache = ManualWorldReset.clear();
        // Starts the cooldown that clean and maintenance check.
        lastReset = System.nanoTime();
        return CleanSteps.joinResult("Released " + entries + " entries; " + buckets + " pools resumed (no GC)", cache);
    }

    /**
     * Resets and collects without any cooldown check and without touching lastManual.
     */
    public static synchronized String cleanPaused() {
        long used = FabricClean.used(), committed = FabricClean.committed(); String result;
        try { result = resetCaches(); } catch (RuntimeException | LinkageError error) { result = FabricClean.partial(error); }
        return FabricClean.collect(used, committed, result);
    }
}
