/*
 * Stores small maps without a hash table. Up to twelve entries are kept either as one key in data
 * plus singletonValue, or as key/value pairs in a flat Object array that is searched linearly. A
 * thirteenth distinct key moves everything into a HashMap held in data until clear. The count
 * field selects the layout (0 empty, 1 singleton, 2 to 12 array, -1 HashMap), so every accessor
 * branches on it before reading data. The compact and copyMapped factories build instances from
 * existing maps. Structural changes bump changes, which forEach and the entry-set Cursor compare
 * against to detect modification during iteration.
 */
package com.alrotro.furiamemory.optimization;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.google.common.collect.Maps;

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

public final class CompactTagMap<K, V> extends AbstractMap<K, V> {
  /**
   * Largest entry count kept in the flat layouts; compact returns and copyMapped builds a HashMap
   * beyond it, and put converts on the thirteenth key.
   */
  private static final int LIMIT = 12;
  // Holds the only key when count is 1, interleaved key/value pairs when count > 1, or a HashMap when count is -1.
  private Object data;
  /**
   * Value paired with the key in data while count is 1; it is null in every other layout.
   */
  private Object singletonValue;
  /**
   * count is the entry count in the flat layouts, or -1 once data holds a HashMap; changes counts
   * added or removed keys and clears of a non-empty map, never value replacements.
   */
  private int count, changes;
  /**
   * Lazily created entry-set view, reused by later entrySet calls.
   */
  private Set<Map.Entry<K, V>> entries;

  private CompactTagMap() {}

  /**
   * Returns source itself unless it is a non-empty plain HashMap (subclasses excluded) of at most
   * LIMIT entries, in which case its entries are copied into a new CompactTagMap.
   */
  public static <K, V> Map<K, V> compact(Map<K, V> source) {
    if (source.isEmpty()) return source;
    if (source.getClass() != HashMap.class || source.size() > LIMIT) return source;
    CompactTagMap<K, V> compact = new CompactTagMap<>();
    int size = source.size();
    // A single entry goes through put, which stores it in the singleton layout.
    if (size == 1) source.forEach(compact::put);
    else if (size > 1) {
      // The array is sized exactly size*2, and count advances inside the lambda, so each entry
      // lands at offset count*2; for example, the third entry lands at slots 4 and 5. No duplicate
      // check is needed because HashMap keys are already unique.
      Object[] pairs = new Object[size * 2];
      compact.data = pairs;
      source.forEach((key, value) -> {
        int offset = compact.count++ * 2;
        pairs[offset] = key;
        pairs[offset + 1] = value;
      });
    }
    return compact;
  }

  /**
   * CompoundTag.copy after compat/NbtCopyTransform: a new mutable map of the mapped values, the
   * same as compact(Maps.newHashMap(Maps.transformValues(source, function))) without the HashMap.
   * Like CompoundTagCompactMixin, it compacts only while compoundTagCompact holds and the feature
   * is not tripped; otherwise it gives the HashMap copy() made before.
   */
  public static <K, V1, V2> Map<K, V2> copyMapped(Map<K, V1> source, com.google.common.base.Function<? super V1, V2> function) {
    if (!FuriaConfig.compoundTagCompact || FuriaFailsafe.isTripped(CompatPolicy.Feature.COMPOUND_COMPACT)
        || source.isEmpty() || source.size() > LIMIT) return Maps.newHashMap(Maps.transformValues(source, function));
    CompactTagMap<K, V2> copy = new CompactTagMap<>();
    // Each mapped entry goes through put, so the result takes the singleton or array layout; since
    // size is at most LIMIT, put never reaches its HashMap conversion here.
    source.forEach((key, value) -> copy.put(key, function.apply(value)));
    return copy;
  }

  private Map<K, V> large() { return (Map<K, V>) data; }
  private Object[] pairs() { return (Object[]) data; }
  /**
   * These accessors read the singleton fields when count is 1 and the pair at slots index*2 and
   * index*2+1 otherwise; callers use them only with count >= 1 and a valid index.
   */
  private K key(int index) { return count == 1 ? (K) data : (K) pairs()[index * 2]; }
  private V value(int index) { return count == 1 ? (V) singletonValue : (V) pairs()[index * 2 + 1]; }

  /**
   * Linear scan with Objects.equals, so a null key is found like any other; returns -1 when the
   * key is absent, and the loop does not run when count is 0 or -1.
   */
  private int index(Object key) {
    for (int index = 0; index < count; index++) if (Objects.equals(key, key(index))) return index;
    return -1;
  }

  public int size() { return count < 0 ? large().size() : count; }

  @Override
  public boolean containsKey(Object key) { return count < 0 ? large().containsKey(key) : index(key) >= 0; }

  @Override
  public boolean containsValue(Object expected) {
    if (count < 0) return large().containsValue(expected);
    for (int index = 0; index < count; index++) if (Objects.equals(expected, value(index))) return true;
    return false;
  }

  @Override
  public V get(Object key) {
    if (count < 0) return large().get(key);
    int index = index(key);
    return index < 0 ? null : value(index);
  }

  @Override
  public V put(K key, V value) {
    // In the HashMap layout, changes moves only when the key was new, so replacing a value during
    // forEach or iteration does not throw.
    if (count < 0) {
      Map<K, V> map = large();
      int size = map.size();
      V previous = map.put(key, value);
      if (map.size() != size) changes++;
      return previous;
    }

    // An existing key has its value replaced in place; count and changes stay the same.
    int index = index(key);
    if (index >= 0) {
      V previous = value(index);
      if (count == 1) singletonValue = value;
      else pairs()[index * 2 + 1] = value;
      return previous;
    }

    // Thirteenth distinct key: the twelve entries plus the new one are copied into a HashMap and
    // count becomes -1. Remove never shrinks back to the flat layouts; only clear does.
    if (count == LIMIT) {
      Map<K, V> map = new HashMap<>(32);
      for (int current = 0; current < count; current++) map.put(key(current), value(current));
      map.put(key, value);
      data = map;
      singletonValue = null;
      count = -1;
      changes++;
      return null;
    }

    // Growth goes from 0 entries to singleton, from 1 to a four-slot array holding the old and new
    // pairs, and otherwise appends at slot count*2.
    if (count == 0) {
      data = key;
      singletonValue = value;
    } else if (count == 1) {
      data = new Object[] {data, singletonValue, key, value};
      singletonValue = null;
    } else {
      Object[] pairs = pairs();
      // When the array is full it grows to double its length (at least two more slots), capped at
      // 24. Because count is below LIMIT here, the new pair always fits: 4 slots grow to 8, 16,
      // then 24, and a compact-built 6-slot array grows to 12.
      if (pairs.length == count * 2) {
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
      int size = map.size();
      V removed = map.remove(key);
      if (map.size() != size) changes++;
      return removed;
    }
    int index = index(key);
    return index < 0 ? null : removeAt(index);
  }

  /**
   * Removes by position in the flat layouts; callers pass a valid index.
   */
  private V removeAt(int index) {
    V removed = value(index);
    // One entry left empties the map. Two entries collapse back to the singleton layout holding
    // the other entry (removing index 0 keeps index 1, and vice versa). With more entries, the
    // later pairs shift down.
    if (count == 1) { data = null; singletonValue = null; }
    else if (count == 2) { K remainingKey = key(1 - index); V remainingValue = value(1 - index); data = remainingKey; singletonValue = remainingValue; }
    else {
      Object[] pairs = pairs();
      // Later pairs shift left by one pair, and the vacated last pair is nulled; for example, with
      // count 4 and index 1, slots 4..7 move to 2..5 and slots 6 and 7 are cleared.
      System.arraycopy(pairs, (index + 1) * 2, pairs, index * 2, (count - index - 1) * 2);
      pairs[(count - 1) * 2] = pairs[(count - 1) * 2 + 1] = null;
    }
    count--;
    changes++;
    return removed;
  }

  /**
   * Counts as a change only when entries existed, so clearing an empty map does not disturb an
   * ongoing iteration.
   */
  public void clear() { if (size() != 0) changes++; data = null; singletonValue = null; count = 0; }

  /**
   * In the flat layouts changes is checked after each action, so a key added or removed inside the
   * action throws before the next entry. In the HashMap layout the check runs once, after the
   * whole traversal.
   */
  @Override
  public void forEach(BiConsumer<? super K, ? super V> action) {
    Objects.requireNonNull(action);
    int expected = changes;
    if (count < 0) {
      large().forEach(action);
      if (expected != changes) throw new ConcurrentModificationException();
      return;
    }
    for (int index = 0; index < count; index++) {
      action.accept(key(index), value(index));
      if (expected != changes) throw new ConcurrentModificationException();
    }
  }

  /**
   * Sums key hash XOR value hash per entry, the formula Map.hashCode specifies, so equal maps hash
   * alike in either layout.
   */
  @Override
  public int hashCode() {
    if (count < 0) return large().hashCode();
    int hash = 0;
    for (int index = 0; index < count; index++) hash += Objects.hashCode(key(index)) ^ Objects.hashCode(value(index));
    return hash;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Map<?, ?> expected) || expected.size() != size()) return false;
    if (count < 0) return large().equals(expected);
    // A null value matches only if the other map really contains the key. A ClassCastException or
    // NullPointerException from the other map's lookups counts as not equal.
    try {
      for (int index = 0; index < count; index++) {
        Object key = key(index), value = value(index);
        if (!Objects.equals(value, expected.get(key)) || value == null && !expected.containsKey(key)) return false;
      }
      return true;
    } catch (ClassCastException | NullPointerException ignored) {
      return false;
    }
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    // The view delegates to the outer map. contains requires both a present key and an equal
    // value, so an entry with a null value matches only when its key exists.
    if (entries == null) entries = new AbstractSet<>() {
      @Override public int size() { return CompactTagMap.this.size(); }
      @Override public void clear() { CompactTagMap.this.clear(); }
      @Override public boolean contains(Object value) {
        return value instanceof Map.Entry<?, ?> entry && CompactTagMap.this.containsKey(entry.getKey()) && Objects.equals(CompactTagMap.this.get(entry.getKey()), entry.getValue());
      }
      @Override public boolean remove(Object value) { if (!contains(value)) return false; CompactTagMap.this.remove(((Map.Entry<?, ?>) value).getKey()); return true; }
      @Override public Iterator<Map.Entry<K, V>> iterator() { return new Cursor(); }
    };
    return entries;
  }

  /**
   * Walks positions in the flat layouts or wraps the HashMap's own entry iterator. The layout is
   * captured at creation, and any later structural change by others makes next and remove throw.
   */
  private final class Cursor implements Iterator<Map.Entry<K, V>> {
    private int expected = changes, cursor, last = -1;
    private final Iterator<Map.Entry<K, V>> delegate = count < 0 ? large().entrySet().iterator() : null;
    private boolean removable;

    private void check() { if (expected != changes) throw new ConcurrentModificationException(); }
    @Override public boolean hasNext() { return delegate != null ? delegate.hasNext() : cursor < count; }
    @Override public Map.Entry<K, V> next() {
      check();
      if (delegate != null) { Map.Entry<K, V> entry = delegate.next(); removable = true; return entry; }
      if (cursor >= count) throw new NoSuchElementException();
      // Returns a LiveEntry that holds only the key and reads or writes the value through the map.
      last = cursor++; removable = true; return new LiveEntry(key(last));
    }
    /**
     * In the flat layout, removeAt shifts later pairs down, so cursor steps back to last to visit
     * the entry that moved into that slot. expected is resynced so the iterator's own removal does
     * not trip check.
     */
    @Override public void remove() { check(); if (!removable) throw new IllegalStateException(); if (delegate != null) { delegate.remove(); changes++; } else { removeAt(last); cursor = last; } expected = changes; removable = false; }
  }

  /**
   * Entry backed only by its key: getValue looks the key up on each call, so it reflects later
   * puts and returns null after removal. setValue throws IllegalStateException once the key is
   * gone.
   */
  private final class LiveEntry implements Map.Entry<K, V> {
    private final K k;
    LiveEntry(K key) { k = key; }
    @Override public K getKey() { return k; }
    @Override public V getValue() { return CompactTagMap.this.get(k); }
    @Override public V setValue(V v) { if (!CompactTagMap.this.containsKey(k)) throw new IllegalStateException(); return CompactTagMap.this.put(k, v); }
    @Override public boolean equals(Object other) { return other instanceof Map.Entry<?, ?> expected && Objects.equals(k, expected.getKey()) && Objects.equals(getValue(), expected.getValue()); }
    @Override public int hashCode() { return Objects.hashCode(k) ^ Objects.hashCode(getValue()); }
    @Override public String toString() { return k + "=" + getValue(); }
  }
}
