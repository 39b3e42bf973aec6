package com.alrotro.furiamemory.optimization;

import com.alrotro.furiamemory.port.RuntimeStats;
import com.alrotro.furiamemory.review.PoolTrim;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

/**
 * Weak pools for the 26.x port's model, face and property-name hooks, in the style of port/Core's
 * pool: a power-of-two table of weak references where a value lives at its hashed slot i or at
 * i^1. Pooled values are shared, never kept alive.
 */
public final class PortPools {
    private PortPools() {}

    private static final class Pool {
        final int cap; AtomicReferenceArray<WeakReference<Object>> table; long requests;
        Pool(int cap) { this.cap = cap; }
        private Object at(int slot) { WeakReference<Object> ref = table.get(slot); return ref == null ? null : ref.get(); }
        synchronized Object share(Object value, int h, Predicate<Object> same) {
            if (table == null) table = new AtomicReferenceArray<>(cap);
            int i = (h ^ (h >>> 16)) & (cap - 1), j = i ^ 1; Object a = at(i), b = at(j); requests++;
            if (a != null && same.test(a)) return a;
            if (b != null && same.test(b)) return b;
            // An empty slot is preferred; otherwise bit 1 of the request count picks the one to overwrite.
            table.set(a == null ? i : b == null ? j : (requests & 2) == 0 ? i : j, new WeakReference<>(value));
            return value;
        }
        synchronized void clear() { table = null; }
        synchronized void sweep() { table = PoolTrim.trim(table); }
    }

    private static final Pool FACES = new Pool(256), NAMES = new Pool(1024);

    public static void reset() { FACES.clear(); NAMES.clear(); }
    public static void sweepUnused() { FACES.sweep(); NAMES.sweep(); }

    /** Only a plain ArrayList is trimmed. */
    public static void trim(List<?> list) { if (list != null && list.getClass() == ArrayList.class) ((ArrayList<?>) list).trimToSize(); }

    public static boolean[] faces(boolean[] faces) {
        if (faces == null) return null;
        return RuntimeStats.faces((boolean[]) FACES.share(faces, Arrays.hashCode(faces), old -> old instanceof boolean[] known && Arrays.equals(known, faces)), faces);
    }

    public static String name(String name) {
        if (name == null) return null;
        return RuntimeStats.name((String) NAMES.share(name, name.hashCode(), name::equals), name);
    }
}
