package com.alrotro.furiamemory.optimization;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collector;
import java.util.stream.Stream;

/// A map collected from a short stream of distinct keys. The keys wait in a list and are
/// added to the real map one by one when looked up, or all at once as soon as the map
/// is iterated or changed.
public final class LazyLayerMap extends AbstractMap<Object, Object> {

    /**
     * The container that came from the collector's supplier. Entries reach it only through the
     * collector's accumulator.
     */
    private final Map<Object, Object> actual;
    /// Keys not yet added, in stream order. null once the map has materialized.
    private List<?> pending;
    /**
     * The collector's accumulator. It is cleared together with pending once the map materializes.
     */
    private BiConsumer<Object, Object> add;

    private LazyLayerMap(final Map<Object, Object> actual, final List<?> pending,
                         final BiConsumer<Object, Object> add) {
        this.actual = actual;
        this.pending = pending;
        this.add = add;
    }

    /// Collects the stream; lazily when it is sequential, the collector finishes with its
    /// container, the keys are valid and the container is an empty map.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object collect(final Stream stream, final Collector collector) {
        // Parallel streams, and collectors whose result is not the container itself, are collected
        // normally, because this map stands in for the container.
        if (!stream.isParallel()
                && collector.characteristics().contains(Collector.Characteristics.IDENTITY_FINISH)) {
            // This consumes the stream. Every path below collects from this list instead.
            final List<?> keys = stream.toList();
            if (!validKeys(keys)) {
                // Null, duplicate or too many keys: collect normally.
                return keys.stream().collect(collector);
            }
            final var container = collector.supplier().get();
            // Only an empty map container is wrapped. size() counts pending keys, which assumes
            // the map started with no entries.
            if (container instanceof Map<?, ?> m && m.isEmpty()) {
                return new LazyLayerMap((Map<Object, Object>) m, keys, collector.accumulator());
            }
            return keys.stream().collect(collector);
        }
        return stream.collect(collector);
    }

    private static boolean validKeys(final List<?> keys) {
        final int n = keys.size();
        // At most 64 keys. This bounds the linear pending lookups and the pairwise duplicate
        // check.
        if (n > 64) return false;
        for (int i = 0; i < n; i++) {
            final Object key = keys.get(i);
            if (key == null) return false;
            for (int j = 0; j < i; j++) {
                // The pairwise check costs at most 64 * 63 / 2 = 2016 equals calls.
                if (key.equals(keys.get(j))) return false;
            }
        }
        return true;
    }

    @Override
    public synchronized Object get(final Object key) {
        // Only the key that is looked up is added. The accumulator receives the stream element
        // itself.
        if (pending != null && !actual.containsKey(key)) {
            final int index = key == null ? -1 : pending.indexOf(key);
            if (index >= 0) {
                add.accept(actual, pending.get(index));
            }
        }
        return actual.get(key);
    }

    @Override
    public synchronized boolean containsKey(final Object key) {
        // A null key is never pending, because validKeys rejects nulls.
        return actual.containsKey(key) || pending != null && key != null && pending.contains(key);
    }

    @Override
    public synchronized int size() {
        // While keys are pending, this counts keys, not the entries added so far.
        return pending == null ? actual.size() : pending.size();
    }

    /// Adds every pending key to the real map; after this the map behaves exactly like
    /// the map it wraps.
    private void materialize() {
        // Keys already added by get are skipped, so the accumulator runs once per key.
        if (pending != null) {
            for (final Object key : pending) {
                if (!actual.containsKey(key)) {
                    add.accept(actual, key);
                }
            }
            pending = null;
            add = null;
        }
    }

    @Override
    public synchronized Set<Entry<Object, Object>> entrySet() {
        // Iteration and every change materialize first, so they see all entries.
        materialize();
        return actual.entrySet();
    }

    @Override
    public synchronized Object put(final Object key, final Object value) {
        materialize();
        return actual.put(key, value);
    }

    @Override
    public synchronized Object remove(final Object key) {
        materialize();
        return actual.remove(key);
    }

    @Override
    public synchronized void clear() {
        materialize();
        actual.clear();
    }

    /// The values already present in the real map, without materializing pending keys.
    public static Collection allocatedValues(final Map map) {
        // Can return fewer values than size() reports while keys are still pending.
        return map instanceof LazyLayerMap m ? m.actual.values() : map.values();
    }
}
