/*
 * Holds a map in one of four shapes chosen by count. The shapes are no data, one key in data with
 * its value in singletonValue, a packed array of alternating keys and values, or a HashMap once a
 * thirteenth key arrives, marked by a count of -1. Each operation branches on count first and
 * forwards to the HashMap in the last shape. The small shapes find keys by linear scan with
 * Objects.equals, keep insertion order, and shift later pairs down on removal. A change counter,
 * bumped only when the key set changes, lets forEach and the entry iterator detect changes made
 * while they run. Removal in the HashMap shape keeps it a HashMap; only clear returns to the empty
 * shape.
 */
package com.alrotro.furiamemory.fabricport.optimization;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Allocation-light map that keeps up to twelve entries in a single key/value
 * field pair or a flat key/value array, and falls back to a HashMap beyond that.
 */
public final class CompactTagMap<K, V> extends AbstractMap<K, V> {
    /**
     * The largest count kept compact; the thirteenth distinct key moves everything to a HashMap.
     */
    private static final int LIMIT = 12;

    // null=empty, value=one key, Object[]={k,v,...}, Map=fallback.
    private Object data;
    private Object singletonValue;
    /**
     * Number of entries in the compact shapes, or -1 while data is a HashMap, which then keeps its
     * own size.
     */
    private int count;
    /**
     * Raised on each insertion of a new key, each removal and each clear of a non-empty map, but
     * not on value replacement.
     */
    private int changes;
    /**
     * Entry-set view built on first request and reused afterwards.
     */
    private Set<Entry<K, V>> entries;

    private CompactTagMap() {
    }

    /**
     * Copies a small plain HashMap into a compact map; any other map is
     * returned unchanged.
     */
    public static <K, V> Map<K, V> compact(Map<K, V> source) {
        // The exact-class test means subclasses such as LinkedHashMap fail it and are returned as
        // they are.
        if (source.getClass() != HashMap.class || source.size() > LIMIT) return source;

        var result = new CompactTagMap<K, V>();
        int size = source.size();
        if (size == 1) {
            // A single entry goes through put, which builds the one-key shape.
            source.forEach(result::put);
        } else if (size > 1) {
            // The source's keys are already distinct, so pairs are copied straight into an array
            // of exactly size * 2, and count advances with each entry.
            var pairs = new Object[size * 2];
            result.data = pairs;
            source.forEach((key, value) -> {
                int at = result.count++ * 2;
                pairs[at] = key;
                pairs[at + 1] = value;
            });
        }
        return result;
    }

    @Override
    public int size() {
        return count < 0 ? large().size() : count;
    }

    @Override
    public boolean containsKey(Object key) {
        return count < 0 ? large().containsKey(key) : index(key) >= 0;
    }

    @Override
    public boolean containsValue(Object value) {
        if (count < 0) return large().containsValue(value);
        for (int i = 0; i < count; i++) {
            if (Objects.equals(value, value(i))) return true;
        }
        return false;
    }

    @Override
    public V get(Object key) {
        if (count < 0) return large().get(key);
        int i = index(key);
        return i < 0 ? null : value(i);
    }

    @Override
    public V put(K key, V value) {
        if (count < 0) {
            Map<K, V> map = large();
            int before = map.size();
            V old = map.put(key, value);
            // Only a size change, meaning a new or removed key, counts as structural, matching the
            // compact shapes.
            if (map.size() != before) changes++;
            return old;
        }

        int i = index(key);
        if (i >= 0) {
            V old = value(i);
            // With one entry the value lives in singletonValue, not in an array.
            if (count == 1) {
                singletonValue = value;
            } else {
                pairs()[i * 2 + 1] = value;
            }
            return old;
        }

        // A thirteenth distinct key moves all twelve pairs and the new one into a HashMap with
        // initial capacity 32.
        if (count == LIMIT) {
            var expanded = new HashMap<K, V>(32);
            for (int at = 0; at < count; at++) {
                expanded.put(key(at), value(at));
            }
            expanded.put(key, value);
            data = expanded;
            singletonValue = null;
            count = -1;
            changes++;
            return null;
        }

        if (count == 0) {
            data = key;
            singletonValue = value;
        } else if (count == 1) {
            // A second key turns the single pair into a four-slot array with the old pair first.
            data = new Object[] { data, singletonValue, key, value };
            singletonValue = null;
        } else {
            Object[] pairs = pairs();
            if (pairs.length == count * 2) {
                // Doubles the array, capped at 24 slots: from 2 pairs (length 4) the third key
                // makes it 8, then 16, then 24.
                pairs = Arrays.copyOf(pairs, Math.min(LIMIT * 2, Math.max(pairs.length + 2, pairs.length * 2)));
                data = pairs;
            }
            pairs[count * 2] = key;
            pairs[count * 2 + 1] = value;
        }
        count++;
        changes++;
        return null;
    }

    @Override
    public V remove(Object key) {
        if (count < 0) {
            Map<K, V> map = large();
            int before = map.size();
            V old = map.remove(key);
            if (map.size() != before) changes++;
            return old;
        }

        int i = index(key);
        return i < 0 ? null : removeAt(i);
    }

    private V removeAt(int i) {
        V old = value(i);
        if (count == 1) {
            data = null;
            singletonValue = null;
        } else if (count == 2) {
            // Two entries collapse to the one-key shape holding the survivor at index 1 - i.
            K remainingKey = key(1 - i);
            V remainingValue = value(1 - i);
            data = remainingKey;
            singletonValue = remainingValue;
        } else {
            Object[] pairs = pairs();
            // Later pairs shift down one pair, and the vacated last pair is nulled so the array
            // keeps no stale references.
            System.arraycopy(pairs, (i + 1) * 2, pairs, i * 2, (count - i - 1) * 2);
            pairs[(count - 1) * 2] = null;
            pairs[(count - 1) * 2 + 1] = null;
        }
        count--;
        changes++;
        return old;
    }

    @Override
    public void clear() {
        // Clearing an empty map is not counted as a change.
        if (size() != 0) changes++;
        data = null;
        singletonValue = null;
        count = 0;
    }

    @Override
    public void forEach(BiConsumer<? super K, ? super V> action) {
        Objects.requireNonNull(action);
        // In the compact shapes the counter is checked after each callback, so an action that adds
        // a key or removes one stops the loop; in the HashMap shape it is checked once after the
        // delegate finishes.
        int expected = changes;
        if (count < 0) {
            large().forEach(action);
            if (expected != changes) throw new ConcurrentModificationException();
            return;
        }
        for (int i = 0; i < count; i++) {
            action.accept(key(i), value(i));
            if (expected != changes) throw new ConcurrentModificationException();
        }
    }

    @Override
    public int hashCode() {
        if (count < 0) return large().hashCode();
        int result = 0;
        // Sums key hash XOR value hash per entry, the formula the Map interface specifies, so the
        // result equals that of any map with the same entries.
        for (var i = 0; i < count; i++) {
            result += Objects.hashCode(key(i)) ^ Objects.hashCode(value(i));
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Map<?, ?> map) || map.size() != size()) return false;
        if (count < 0) return large().equals(map);

        try {
            for (int i = 0; i < count; i++) {
                K key = key(i);
                V value = value(i);
                // A null value matches only if the other map really has the key, because get also
                // returns null for a missing key; maps that throw on an unsupported key or null in
                // get count as unequal.
                if (!Objects.equals(value, map.get(key)) || value == null && !map.containsKey(key)) return false;
            }
            return true;
        } catch (ClassCastException | NullPointerException ignored) {
            return false;
        }
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        if (entries == null) {
            entries = new AbstractSet<>() {
                @Override
                public int size() {
                    return CompactTagMap.this.size();
                }

                @Override
                public void clear() {
                    CompactTagMap.this.clear();
                }

                @Override
                public boolean contains(Object value) {
                    // Requires the key to be present before comparing values, so an entry with a
                    // null value matches only a key that exists.
                    return value instanceof Entry<?, ?> entry
                            && containsKey(entry.getKey())
                            && Objects.equals(get(entry.getKey()), entry.getValue());
                }

                @Override
                public boolean remove(Object value) {
                    if (!contains(value)) return false;
                    CompactTagMap.this.remove(((Entry<?, ?>) value).getKey());
                    return true;
                }

                @Override
                public Iterator<Entry<K, V>> iterator() {
                    return new Cursor();
                }
            };
        }
        return entries;
    }

    /** Fail-fast iterator over the entries. */
    private final class Cursor implements Iterator<Entry<K, V>> {
        private int expected = changes;
        private int cursor;
        private int last = -1;
        /**
         * Chosen once when the iterator is created; if the map later changes shape, the changes
         * counter makes the next call to next throw.
         */
        private final Iterator<Entry<K, V>> delegate = count < 0 ? large().entrySet().iterator() : null;
        private boolean removable;

        private void check() {
            if (expected != changes) throw new ConcurrentModificationException();
        }

        @Override
        public boolean hasNext() {
            return delegate != null ? delegate.hasNext() : cursor < count;
        }

        @Override
        public Entry<K, V> next() {
            check();
            if (delegate != null) {
                Entry<K, V> entry = delegate.next();
                removable = true;
                return entry;
            }
            if (cursor >= count) {
                throw new NoSuchElementException();
            }
            last = cursor++;
            removable = true;
            // The entry holds only the key and reads its value through the map on each call.
            return new LiveEntry(key(last));
        }

        @Override
        public void remove() {
            check();
            if (!removable) throw new IllegalStateException();
            if (delegate != null) {
                delegate.remove();
                // A removal through the delegate iterator bypasses this map's remove, so the
                // counter is raised here for other views and iterators.
                changes++;
            } else {
                // Later pairs shift down one position, so the cursor steps back to the removed
                // index, which now holds the next pair.
                removeAt(last);
                cursor = last;
            }
            // Resynchronizes after this iterator's own removal, so it alone can keep going.
            expected = changes;
            removable = false;
        }
    }

    /** Entry view that reads and writes the map through its key. */
    private final class LiveEntry implements Entry<K, V> {
        private final K k;

        LiveEntry(K k) {
            this.k = k;
        }

        @Override
        public K getKey() {
            return k;
        }

        @Override
        public V getValue() {
            return get(k);
        }

        @Override
        public V setValue(V value) {
            // Fails once the key has been removed; otherwise put replaces the value, which is not
            // a structural change and leaves iterators valid.
            if (!containsKey(k)) throw new IllegalStateException();
            return put(k, value);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Entry<?, ?> entry
                    && Objects.equals(k, entry.getKey())
                    && Objects.equals(getValue(), entry.getValue());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(k) ^ Objects.hashCode(getValue());
        }

        @Override
        public String toString() {
            return k + "=" + getValue();
        }
    }

    private int index(Object key) {
        for (int i = 0; i < count; i++) {
            if (Objects.equals(key, key(i))) return i;
        }
        return -1;
    }

    private K key(int index) {
        // With one entry the index is ignored, since only one key exists.
        return count == 1 ? (K) data : (K) pairs()[index * 2];
    }

    private V value(int index) {
        return count == 1 ? (V) singletonValue : (V) pairs()[index * 2 + 1];
    }

    private Object[] pairs() {
        return (Object[]) data;
    }

    private Map<K, V> large() {
        return (Map<K, V>) data;
    }
}
