/*
 * Keys are spread by a mixed hash across sixteen shards, each locked on its own monitor. Each
 * shard keeps pairs in a flat linear-probed array until a probe runs 256 steps, after which it
 * switches to a HashMap. A shared atomic count tracks the total across shards. Tables made by
 * createTransient register weakly in a static list. Each maintainTransient call first clears every
 * shard's touched flag, then, once no shard has been touched for the quiet period, empties shards
 * still untouched. System properties can swap in a ConcurrentHashMap or turn the transient release
 * off.
 */
package com.alrotro.furiamemory.optimization;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sharded open-addressed index used during structure building.
 *
 * <p>Transient tables drop the contents of shards that stay untouched for a quiet period.</p>
 */
public final class BuildTable<K, V> extends AbstractMap<K, V> {
    /**
     * Sixty seconds in nanoseconds: a transient table's shards are dropped only after this long
     * with no get or insert seen by maintenance.
     */
    private static final long QUIET_NS = 60_000_000_000L;
    /**
     * Weak references so registration never keeps a table alive; guarded by its own monitor and
     * pruned of cleared references on every registration and maintenance pass.
     */
    private static final List<WeakReference<BuildTable<?, ?>>> transientTables = new ArrayList<>();

    private final boolean transientIndex;
    /**
     * shard() picks one of these from the low four bits of the hash, so the length must stay 16
     * unless that mask changes too.
     */
    private final Shard[] shards = new Shard[16];
    /**
     * Adjusted under each shard's lock but read without any lock by size().
     */
    private final AtomicInteger count = new AtomicInteger();
    /**
     * Nanotime of the last pass that saw activity or an empty table, with zero meaning no pass
     * yet; only touched from releaseIfQuiet, which runs under the transientTables lock.
     */
    private long lastObservedActivity;

    private BuildTable(boolean transientIndex) {
        this.transientIndex = transientIndex;
        for (int i = 0; i < shards.length; i++) shards[i] = new Shard();
    }

    public static <K, V> Map<K, V> create() {
        return Boolean.getBoolean("furia.legacy.buildTables") ? new ConcurrentHashMap<>() : new BuildTable<>(false);
    }

    public static <K, V> Map<K, V> createTransient() {
        if (Boolean.getBoolean("furia.legacy.buildTables")) return new ConcurrentHashMap<>();
        // A table made under keepBuildIndexes is never registered, so maintenance never empties
        // it.
        if (Boolean.getBoolean("furia.keepBuildIndexes")) return new BuildTable<>(false);
        BuildTable<K, V> table = new BuildTable<>(true);
        synchronized (transientTables) {
            transientTables.removeIf(reference -> reference.get() == null);
            transientTables.add(new WeakReference<>(table));
        }
        return table;
    }

    /** Releases untouched shards of transient tables that have been quiet long enough. */
    public static void maintainTransient() {
        maintainAt(System.nanoTime());
    }

    /**
     * Holding the list lock for the whole pass keeps registration out and serializes every
     * releaseIfQuiet call; the time is a parameter so the quiet logic can be driven with chosen
     * values.
     */
    static void maintainAt(long now) {
        synchronized (transientTables) {
            Iterator<WeakReference<BuildTable<?, ?>>> iterator = transientTables.iterator();
            while (iterator.hasNext()) {
                BuildTable<?, ?> table = iterator.next().get();
                if (table == null) {
                    iterator.remove();
                    continue;
                }
                table.releaseIfQuiet(now);
            }
        }
    }

    /**
     * With activity recorded at 10s and no access after, a pass at 40s returns on the time check
     * and a pass at 75s finds 65s elapsed and releases.
     */
    private void releaseIfQuiet(long now) {
        // An empty table just restarts its clock, so one filled later is timed from this pass
        // rather than an old one.
        if (count.get() == 0) {
            lastObservedActivity = now;
            return;
        }
        boolean touchedAny = false;
        for (Shard shard : shards) {
            synchronized (shard) {
                touchedAny |= shard.touched;
                shard.touched = false;
            }
        }
        // The first pass over a table only starts its clock, so no table loses entries on the pass
        // that first sees it.
        if (touchedAny || lastObservedActivity == 0L) {
            lastObservedActivity = now;
            return;
        }
        if (now - lastObservedActivity < QUIET_NS) return;
        for (Shard shard : shards) {
            synchronized (shard) {
                // A get or insert can set the flag between the two loops; such a shard keeps its
                // contents while the others are dropped.
                if (!shard.touched) {
                    count.addAndGet(-shard.size);
                    shard.size = 0;
                    shard.pairs = null;
                    shard.fallback = null;
                }
            }
        }
        lastObservedActivity = now;
    }

    @Override
    public int size() { return count.get(); }

    /**
     * A null key throws NullPointerException; values are never null, so a null result means
     * absent, which containsKey relies on.
     */
    @Override
    public V get(Object key) {
        Objects.requireNonNull(key);
        int hash = hash(key);
        Shard shard = shard(hash);
        synchronized (shard) {
            if (transientIndex) shard.touched = true;
            return (V) shard.get(key, hash);
        }
    }

    @Override
    public boolean containsKey(Object key) { return get(key) != null; }

    @Override
    public V put(K key, V value) { return insert(key, value, false); }

    @Override
    public V putIfAbsent(K key, V value) { return insert(key, value, true); }

    /**
     * Only the key's shard is locked, so work on different shards runs in parallel; with
     * onlyIfAbsent and an existing key the stored value stays and the old one is returned.
     */
    private V insert(K key, V value, boolean onlyIfAbsent) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        int hash = hash(key);
        Shard shard = shard(hash);
        synchronized (shard) {
            if (transientIndex) shard.touched = true;
            Object old = shard.put(key, value, hash, onlyIfAbsent);
            // Only a new key raises the count, because the shard returns the previous value for an
            // existing key.
            if (old == null) count.incrementAndGet();
            return (V) old;
        }
    }

    @Override public V remove(Object key) { throw new UnsupportedOperationException("internal build index"); }

    @Override public void clear() {
        for (Shard shard : shards) {
            synchronized (shard) {
                count.addAndGet(-shard.size);
                shard.size = 0;
                shard.pairs = null;
                shard.fallback = null;
            }
        }
    }

    /**
     * A snapshot copied shard by shard under each lock: later changes are not reflected, and the
     * set is not one atomic view across shards. Inherited methods such as equals and hashCode go
     * through it.
     */
    @Override public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> entries = new HashSet<>();
        for (Shard shard : shards) synchronized (shard) {
            if (shard.fallback != null) {
                shard.fallback.forEach((k, v) -> entries.add(new SimpleImmutableEntry<>((K) k, (V) v)));
            } else if (shard.pairs != null) for (int i = 0; i < shard.pairs.length; i += 2) {
                Object key = shard.pairs[i];
                if (key != null) entries.add(new SimpleImmutableEntry<>((K) key, (V) shard.pairs[i + 1]));
            }
        }
        return Collections.unmodifiableSet(entries);
    }

    /**
     * The MurmurHash3 32-bit finalizer, so both the low four bits used for the shard and the
     * higher bits used for the slot depend on every input bit.
     */
    private static int hash(Object key) {
        int h = key.hashCode();
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        return h ^ (h >>> 16);
    }

    private Shard shard(int hash) { return shards[hash & 15]; }

    /**
     * Guarded by its own monitor; pairs and fallback are never both in use, both null means empty,
     * and size counts entries in whichever form is active.
     */
    private static final class Shard {
        // key,value,key,value,...
        Object[] pairs;
        HashMap<Object, Object> fallback;
        int size;
        boolean touched;

        Object get(Object key, int hash) {
            if (fallback != null) return fallback.get(key);
            if (pairs == null) return null;
            // Probing stops at the first empty key cell. The loop ends because growth keeps a
            // quarter of slots free. Lookups stay correct because no single entry is ever removed.
            for (int i = index(hash, pairs); ; i = next(i, pairs)) {
                Object found = pairs[i];
                if (found == null) return null;
                if (key.equals(found)) return pairs[i + 1];
            }
        }

        /**
         * An equal key returns its old value, overwriting unless absentOnly; otherwise the first
         * empty cell is claimed after the load check. After 256 probes the shard converts to a
         * HashMap and the call is retried there.
         */
        Object put(Object key, Object value, int hash, boolean absentOnly) {
            if (fallback != null) {
                Object old = absentOnly ? fallback.putIfAbsent(key, value) : fallback.put(key, value);
                if (old == null) size++;
                return old;
            }
            if (pairs == null) pairs = new Object[16];
            Object[] table = pairs;
            int i = index(hash, table);
            for (int attempt = 0; table[i] != null; ) {
                if (key.equals(table[i])) {
                    Object old = table[i + 1];
                    if (!absentOnly) table[i + 1] = value;
                    return old;
                }
                i = next(i, table);
                if (++attempt >= 256) { convert(); return put(key, value, hash, absentOnly); }
            }
            // With 16 cells (8 slots) and size 6, 7*4=28 exceeds 8*3=24, so the seventh entry
            // doubles the array to 32 cells before being placed; at size 5, 24 does not exceed 24
            // and it fits.
            if ((long) (size + 1) * 4L > (long) (table.length / 2) * 3L) {
                grow();
                return put(key, value, hash, absentOnly);
            }
            table[i] = key;
            table[i + 1] = value;
            size++;
            return null;
        }

        /**
         * If any entry needs 256 probes in the new array, the shard converts from the old one
         * instead and the new array is discarded.
         */
        void grow() {
            Object[] table = pairs;
            Object[] next = new Object[table.length * 2];
            for (int i = 0; i < table.length; i += 2) {
                Object key = table[i];
                if (key == null) continue;
                int target = index(BuildTable.hash(key), next);
                for (int attempt = 0; next[target] != null; ) {
                    target = next(target, next);
                    if (++attempt >= 256) { convert(); return; }
                }
                next[target] = key;
                next[target + 1] = table[i + 1];
            }
            pairs = next;
        }

        void convert() {
            HashMap<Object, Object> expanded = new HashMap<>(Math.max(16, size * 2));
            for (int i = 0; i < pairs.length; i += 2) if (pairs[i] != null) expanded.put(pairs[i], pairs[i + 1]);
            fallback = expanded;
            pairs = null;
        }

        /**
         * Skips the four hash bits used for shard choice, masks to the slot count and doubles to a
         * key cell: with 16 cells and hash>>>4 equal to 0x2B, 0x2B & 7 = 3 gives index 6.
         */
        private static int index(int hash, Object[] table) {
            return (((hash >>> 4) & ((table.length >>> 1) - 1)) << 1);
        }

        /**
         * Wraps from the last key cell to 0, for example 14 to 16 & 15 = 0; needs a power-of-two
         * length.
         */
        private static int next(int index, Object[] table) {
            return (index + 2) & (table.length - 1);
        }
    }
}
