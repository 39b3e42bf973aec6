/*
 * Returns a cached equal instance, when one exists, for small maps and for 32-element int arrays,
 * holding candidates in weakly referenced tables of 16 lock-guarded stripes, each created lazily
 * with 1024 slots. A spread hash selects a stripe and a four-slot bucket inside it. LongAdders
 * count shared hits and replaced maps, sweep prunes cleared entries, and clearLookups drops every
 * table.
 */
package com.alrotro.furiamemory.fabricport.worldmemory;

import com.alrotro.furiamemory.fabricport.optimization.CompactTagMap;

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
     * Keeps the low 12 hash bits. After the 4 stripe bits are dropped, 8 bits remain, which select
     * one of 256 buckets of 4 slots and fill exactly 1024 slots.
     */
    private static final int MASK = 4095;
    private static final Object[] locks = new Object[16];
    private static final WeakReference<Map<?,?>>[][] mapStripes = new WeakReference[16][];
    private static final WeakReference<int[]>[][] quadStripes = new WeakReference[16][];

    static {
        for (int i = 0; i < locks.length; i++) locks[i] = new Object();
    }

    /**
     * Mixes high bits into low ones, because the stripe, the bucket and the slot to overwrite all
     * come from the low 14 bits.
     */
    private static int spread(int h) {
        h = (h ^ (h >>> 16)) * 0x7FEB352D;
        return h ^ (h >>> 15);
    }

    /**
     * The hash is built from identity hash codes in iteration order, matching the identity
     * comparison in same, so equal but distinct keys or values give maps that are never shared.
     */
    private static int hash(Map<?,?> map) {
        int h = 1;
        for (Map.Entry<?,?> e : map.entrySet()) {
            h = h * 31 + System.identityHashCode(e.getKey());
            h = h * 31 + System.identityHashCode(e.getValue());
        }
        return spread(h);
    }

    /**
     * Walks both maps in step, so two maps holding the same entries in a different iteration order
     * do not match.
     */
    private static boolean same(Map<?,?> a, Map<?,?> b) {
        if (a.size() != b.size()) return false;
        Iterator<?> ai = a.entrySet().iterator();
        Iterator<?> bi = b.entrySet().iterator();
        while (ai.hasNext()) {
            Map.Entry<?,?> ae = (Map.Entry<?,?>)ai.next();
            Map.Entry<?,?> be = (Map.Entry<?,?>)bi.next();
            if (ae.getKey() != be.getKey() || ae.getValue() != be.getValue()) return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Map<?,?>> T properties(T map) {
        // Maps with fewer than 2 or more than 16 entries are returned unchanged.
        if (map == null || map.size() < 2 || map.size() > 16) return map;
        int h = hash(map);
        int lock = h & 15;
        // Example: h = 0x1234 gives stripe 4 and start (0x234 >>> 4) * 4 = 35 * 4 = 140, so slots
        // 140 to 143 are probed.
        int start = ((h & MASK) >>> 4) * 4;
        synchronized (locks[lock]) {
            WeakReference<Map<?,?>>[] store = mapStripes[lock];
            if (store == null) store = mapStripes[lock] = new WeakReference[1024];
            int open = -1;
            for (int i = start; i < start + 4; i++) {
                WeakReference<Map<?,?>> ref = store[i];
                Map<?,?> cached = ref == null ? null : ref.get();
                if (cached == null) { if (open < 0) open = i; continue; }
                if (cached.getClass() == map.getClass() && same(cached, map)) {
                    if (cached != map) mapHits.increment();
                    return (T)cached;
                }
            }
            // When no slot is empty or cleared, bits 12 and 13 of the hash choose which entry to
            // overwrite. For h = 0x1234 this is 140 + (1 & 3) = slot 141.
            store[open >= 0 ? open : start + ((h >>> 12) & 3)] = new WeakReference<Map<?,?>>(map);
            return map;
        }
    }

    public static int[] vertices(int[] values) {
        if (values == null || values.length != 32) return values;
        int h = spread(Arrays.hashCode(values));
        int lock = h & 15;
        int start = ((h & MASK) >>> 4) * 4;
        synchronized (locks[lock]) {
            WeakReference<int[]>[] store = quadStripes[lock];
            if (store == null) store = quadStripes[lock] = new WeakReference[1024];
            int open = -1;
            for (int i = start; i < start + 4; i++) {
                WeakReference<int[]> ref = store[i];
                int[] cached = ref == null ? null : ref.get();
                if (cached == null) { if (open < 0) open = i; continue; }
                if (Arrays.equals(cached, values)) {
                    if (cached != values) quadHits.increment();
                    return cached;
                }
            }
            store[open >= 0 ? open : start + ((h >>> 12) & 3)] = new WeakReference<int[]>(values);
            return values;
        }
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> small(Map<K, V> map) {
        // Only an empty map whose class is exactly HashMap is swapped for a new HashMap with
        // initial capacity 4. Any entries, or any other class, return the argument.
        if (map == null || map.getClass() != HashMap.class || !map.isEmpty()) return map;
        chunkMaps.increment();
        return new HashMap<K, V>(4);
    }

    public static long mapHits() {
        return mapHits.sum();
    }

    public static long quadHits() {
        return quadHits.sum();
    }

    public static long chunkMaps() {
        return chunkMaps.sum();
    }

    public static void sweep() {
        WorldCacheSweep.sweep(locks, mapStripes, quadStripes);
    }

    /**
     * Compacts a single map without going through the shared lookup
     * used by {@link #properties}.
     */
    public static Map smallPrivate(Map map) {
        if (map == null) return map;
        Map m = CompactTagMap.compact(map);
        if (map != m) chunkMaps.increment();
        return m;
    }

    public static void clearLookups() {
        WorldCacheSweep.clear(locks, mapStripes, quadStripes);
    }
}
