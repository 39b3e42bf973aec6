package com.google.common.collect;

import java.lang.invoke.MethodHandle;
import java.util.Map;

/**
 * Compact BlockState property map created by optimization/FuriaStateValuesFactory: the key set is
 * shared by every state of one definition, and each value is answered by that definition's
 * FastStateTable through the bound lookup handle (int stateIndex, Object property) -> value.
 *
 * <p>It lives in Guava's package because ImmutableMap's constructor is package-private. The
 * build ships its class bytes as /META-INF/furiamemory/FuriaStateValues.bytecode, which the
 * factory defines in Guava's loader; it therefore has no nested or anonymous classes.
 */
final class FuriaStateValues<K, V> extends ImmutableMap<K, V> {
    private final ImmutableSet<K> keys;
    private final MethodHandle lookup;
    private final int index;

    FuriaStateValues(final ImmutableSet<K> keys, final MethodHandle lookup, final int index) {
        this.keys = keys;
        this.lookup = lookup;
        this.index = index;
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(final Object key) {
        try {
            // The table answers null for a key that is not one of this definition's properties.
            return (V) (Object) lookup.invokeExact(index, key);
        } catch (final RuntimeException | Error failure) {
            throw failure;
        } catch (final Throwable failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Override
    ImmutableSet<Map.Entry<K, V>> createEntrySet() {
        final ImmutableSet.Builder<Map.Entry<K, V>> entries = ImmutableSet.builderWithExpectedSize(keys.size());
        for (final K key : keys) {
            entries.add(Maps.immutableEntry(key, get(key)));
        }
        return entries.build();
    }

    @Override
    ImmutableSet<K> createKeySet() {
        return keys;
    }

    @Override
    ImmutableCollection<V> createValues() {
        final ImmutableList.Builder<V> values = ImmutableList.builderWithExpectedSize(keys.size());
        for (final K key : keys) {
            values.add(get(key));
        }
        return values.build();
    }

    @Override
    boolean isPartialView() {
        return false;
    }
}
