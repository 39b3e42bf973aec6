/*
 * Interns small property maps and 32-int arrays so that equal copies collapse into one shared
 * instance, and swaps empty HashMaps for smaller ones. Both lookups use the same scheme. A spread
 * hash picks one of 16 stripes, each guarded by its own lock and lazily given 1024 weak slots, and
 * then a 4-slot bucket inside that stripe. A hit returns the cached instance and a miss stores the
 * argument. The slots hold weak references, so cached values can be collected, and sweep removes
 * the dead references under the same locks.
 */
package com.alrotro.furiamemory.worldmemory;

import com.alrotro.furiamemory.optimization.CompactTagMap;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

public final class SmallMemory {
    private static final LongAdder mapHits = new LongAdder();
    private static final LongAdder quadHits = new LongAdder();
    private static final LongAdder chunkMaps = new LongAdder();
    /**
     * Folds the high bits into the low ones and multiplies, so the stripe (bits 0–3), the bucket
     * (bits 4–11) and the eviction choice (bits 12–13) all depend on the whole input hash.
     */
    private static int spread(int hash) { int mixed = (hash ^ (hash >>> 16)) * 0x7FEB352D; return mixed ^ (mixed >>> 15); }
    /**
     * The hash depends on order and uses the identity hashes of each key and value, matching same,
     * which compares references rather than equals.
     */
    private static int hash(Map<?, ?> map) {
        int h = 1;
        for (Map.Entry<?, ?> entry : map.entrySet())
            h = 31 * (31 * h + System.identityHashCode(entry.getKey())) + System.identityHashCode(entry.getValue());
        return spread(h);
    }
    /**
     * Walks both maps in iteration order, so maps that hold the same pairs in a different order
     * count as different and are not merged.
     */
    private static boolean same(Map<?, ?> first, Map<?, ?> second) {
        if (first.size() != second.size()) return false;
        Iterator<? extends Map.Entry<?, ?>> a = first.entrySet().iterator(), b = second.entrySet().iterator();
        while (a.hasNext()) {
            Map.Entry<?, ?> x = a.next(), y = b.next();
            if (x.getKey() != y.getKey() || x.getValue() != y.getValue()) return false;
        }
        return true;
    }
    public static <T extends Map<?, ?>> T properties(T map) {
        // Only maps of 2 to 16 entries are interned; null, smaller and larger maps come back
        // unchanged.
        if (map == null || map.size() < 2 || map.size() > 16) return map;
        // Example: raw 0x1234 gives stripe 4 and base (0x234 >>> 4) * 4 = 140, so slots 140–143
        // are searched. If all four are live and none match, slot 140 + ((0x1234 >>> 12) & 3) =
        // 141 is replaced.
        int raw = hash(map), stripe = raw & 15, base = ((raw & MASK) >>> 4) * 4;
        synchronized (locks[stripe]) {
            WeakReference<Map<?, ?>>[] slots = mapStripes[stripe];
            if (slots == null) slots = mapStripes[stripe] = new WeakReference[1024];
            int free = -1;
            for (int i = base; i < base + 4; i++) {
                Map<?, ?> old = slots[i] == null ? null : slots[i].get();
                // The first empty or collected slot is remembered so that a miss reuses it instead
                // of evicting a live entry.
                if (old == null) { if (free < 0) free = i; continue; }
                // The class must match exactly, so a map of one type is never swapped for an
                // equal-looking map of another type.
                if (old.getClass() == map.getClass() && same(old, map)) {
                    if (old != map) mapHits.increment();
                    return (T) old;
                }
            }
            slots[free >= 0 ? free : base + ((raw >>> 12) & 3)] = new WeakReference<>(map);
            return map;
        }
    }
    public static int[] vertices(int[] quad) {
        // Only arrays of exactly 32 ints take part, and here equality is by content rather than by
        // identity.
        if (quad == null || quad.length != 32) return quad;
        int raw = spread(Arrays.hashCode(quad)), stripe = raw & 15, base = ((raw & MASK) >>> 4) * 4;
        synchronized (locks[stripe]) {
            WeakReference<int[]>[] slots = quadStripes[stripe];
            if (slots == null) slots = quadStripes[stripe] = new WeakReference[1024];
            int free = -1;
            for (int i = base; i < base + 4; i++) {
                int[] old = slots[i] == null ? null : slots[i].get();
                if (old == null) { if (free < 0) free = i; continue; }
                if (Arrays.equals(old, quad)) {
                    if (old != quad) quadHits.increment();
                    return old;
                }
            }
            slots[free >= 0 ? free : base + ((raw >>> 12) & 3)] = new WeakReference<>(quad);
            return quad;
        }
    }
    /**
     * Only an empty map whose class is exactly HashMap is replaced, by a new HashMap with initial
     * capacity 4. The caller must keep the returned map, because the argument is dropped.
     */
    public static <K, V> Map<K, V> small(Map<K, V> map) { if (map == null || map.getClass() != HashMap.class || !map.isEmpty()) return map; chunkMaps.increment(); return new HashMap<>(4); }
    public static long mapHits() { return mapHits.sum(); }
    public static long quadHits() { return quadHits.sum(); }
    public static long chunkMaps() { return chunkMaps.sum(); }
    /**
     * Passes the same lock array, so on each stripe a sweep is serialized with properties and
     * vertices.
     */
    public static void sweep() { WorldCacheSweep.sweep(locks, mapStripes, quadStripes); }

    /** Compacts a private map, counting it when a different copy is returned. */
    public static Map smallPrivate(Map map) {
        if (map == null) return map;
        Map compact = CompactTagMap.compact(map);
        if (map != compact) chunkMaps.increment();
        return compact;
    }

    public static void clearLookups() {
        // Dropping a stripe is enough, because the next lookup on it allocates a fresh 1024-slot
        // array.
        for (int stripe = 0; stripe < 16; stripe++) synchronized (locks[stripe]) { mapStripes[stripe] = null; quadStripes[stripe] = null; }
    }
    private static final int MASK = 4095;
    private static final Object[] locks = new Object[16];
    private static final WeakReference<Map<?, ?>>[][] mapStripes = new WeakReference[16][];
    private static final WeakReference<int[]>[][] quadStripes = new WeakReference[16][];

    static {
        for (int i = 0; i < 16; i++) {
            locks[i] = new Object();
        }
    }
}
