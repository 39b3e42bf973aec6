/*
 * Gathers feature switches and memory savers for world data. These include a check for 2048-byte
 * arrays whose bytes all repeat one 4-bit value, usage counters, and compaction of small
 * ArrayTables into a read-oriented Flat table. Each feature switch reads a system property and
 * asks the mod loader, by reflection, whether certain mods are present, caching each answer.
 * compact copies a table's cells into CellStorage and shares its row and column key arrays through
 * a weakly held intern map with a size cap. The Flat result answers reads from that compact form
 * and rebuilds a full ArrayTable only when another Table method needs it.
 */
package com.alrotro.furiamemory.worldmemory;

import com.alrotro.furiamemory.optimization.CellStorage;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.ForwardingTable;
import com.google.common.collect.Table;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class WorldMemory {
    private static final LongAdder states = new LongAdder();
    private static final LongAdder lights = new LongAdder();
    private static final LongAdder offsets = new LongAdder();
    /**
     * Holds one reference array for each 4-bit value v, with every byte set to v * 17 so that both
     * nibbles hold v; 0 gives 0x00 bytes and 15 gives 0xFF bytes.
     */
    private static final byte[][] UNIFORM = new byte[16][2048];
    static {
        for (int value = 0; value < 16; value++) {
            Arrays.fill(UNIFORM[value], (byte) (value * 17));
        }
    }

    public static int uniform(byte[] data) {
        if (data == null || data.length != 2048) return -1;
        // The first byte picks the only possible candidate. All 0x33 gives value 51 and index 3,
        // and 3 * 17 = 51, so a full comparison then returns 3. A first byte of 0x34 gives 52
        // against 4 * 17 = 68 and returns -1 without scanning the rest.
        int value = data[0] & 255, index = value & 15;
        return value == index * 17 && Arrays.equals(data, UNIFORM[index]) ? index : -1;
    }

    public static void light() {
        lights.increment();
    }

    public static void offset() {
        offsets.increment();
    }

    public static String stats() {
        return "Chunk maps: " + SmallMemory.chunkMaps() + " | Light: " + lightCount() + " | Offsets: " + offsets.sum();
    }

    public static long lightCount() {
        return lights.sum();
    }

    public static long stateCount() {
        return states.sum();
    }

    private static final Map<String, Boolean> installed = new ConcurrentHashMap<>();
    /**
     * Tries ModList first and falls back to LoadingModList only when the first lookup throws. If
     * both fail, the mod counts as loaded, so every feature gated on it stays off. The first
     * answer for each id is kept for the rest of the run.
     */
    private static boolean loaded(String id) { return installed.computeIfAbsent(id, key -> { try { Class<?> list = Class.forName("net.neoforged.fml.ModList"); Object value = list.getMethod("get").invoke(null); return (Boolean) list.getMethod("isLoaded", String.class).invoke(value, key); } catch (ReflectiveOperationException | LinkageError | RuntimeException primary) { try { Class<?> list = Class.forName("net.neoforged.fml.loading.LoadingModList"); Object value = list.getMethod("get").invoke(null); return list.getMethod("getModFileById", String.class).invoke(value, key) != null; } catch (ReflectiveOperationException | LinkageError | RuntimeException fallback) { return true; } } }); }
    /**
     * Each switch re-reads its system property on every call. All the switches except
     * vertexEnabled are on unless their property is set, while vertex deduplication needs its
     * property set to true.
     */
    public static boolean stateEnabled() { return !Boolean.getBoolean("furia.disableCompactStateTables") && !loaded("ferritecore") && !loaded("modernfix") && !loaded("lithium"); }
    public static boolean lightEnabled() { return !Boolean.getBoolean("furia.disableUniformLightCopies") && !loaded("starlight") && !loaded("phosphor") && !loaded("moonrise"); }
    public static boolean chunkEnabled() { return !Boolean.getBoolean("furia.disableSmallChunkOffsets") && !loaded("lithium") && !loaded("modernfix") && !loaded("moonrise"); }
    public static boolean vertexEnabled() { return Boolean.getBoolean("furia.experimentalVertexDedup") && !loaded("sodium") && !loaded("indium") && !loaded("iris") && !loaded("continuity") && !loaded("ferritecore") && !loaded("modernfix") && !loaded("lithium"); }
    public static boolean dfuEnabled() { return !Boolean.getBoolean("furia.disableLazyDataFixer") && !loaded("modernfix"); }

    /**
     * Each value is a weak reference to its own key, so an entry never keeps that key alive and
     * unused axes can be collected.
     */
    private static Map<Axes, WeakReference<Axes>> axes = new WeakHashMap<>();
    private static synchronized Axes intern(Axes candidate) {
        WeakReference<Axes> old = axes.get(candidate);
        Axes value = old == null ? null : old.get();
        if (value != null) return value;
        // Past 32768 entries, new axes are returned without being stored, so they still work but
        // are not shared.
        if (axes.size() < 32768) axes.put(candidate, new WeakReference<>(candidate));
        return candidate;
    }
    public static Table compact(Table table) {
        if (table == null || table.getClass() != ArrayTable.class) return table;
        try {
            Object[] rows = table.rowKeySet().toArray(), cols = table.columnKeySet().toArray();
            // A table needs 1 to 32 rows, 1 to 32 columns and at most 1024 cells; any other table
            // is returned as it was.
            if (rows.length < 1 || cols.length < 1 || rows.length > 32 || cols.length > 32 || rows.length * cols.length > 1024) return table;
            Object[] values = new Object[rows.length * cols.length];
            // Cells are stored row-major. In a 3 x 4 table, row 2 column 1 lands at 2 * 4 + 1 = 9,
            // which is the same index Flat reads with.
            for (int r = 0; r < rows.length; r++) for (int c = 0; c < cols.length; c++) values[r * cols.length + c] = table.get(rows[r], cols[c]);
            Flat out = new Flat(intern(new Axes(rows, cols)), CellStorage.pack(values));
            states.increment();
            return out;
        } catch (RuntimeException | LinkageError ignored) { return table; }
    }
    public static synchronized void clearAxes() { axes = new WeakHashMap<>(); }
    /**
     * size() is called only for its effect, since accessing a WeakHashMap purges entries whose
     * keys have been collected.
     */
    public static synchronized void sweepAxes() { axes.size(); }

    private static final class Axes {
        final Object[] rows;
        final Object[] cols;
        final int hash;
        Axes(Object[] rows, Object[] cols) {
            this.rows = rows;
            this.cols = cols;
            int value = 1;
            for (Object row : rows) value = 31 * value + System.identityHashCode(row);
            // Mixing in the row count keeps apart two splits of the same objects, such as rows [a,
            // b] with columns [c] versus rows [a] with columns [b, c].
            value = 31 * value + rows.length;
            for (Object col : cols) value = 31 * value + System.identityHashCode(col);
            hash = value;
        }
        public int hashCode() { return hash; }
        /**
         * Equality is by reference, element by element and in order, matching the identity hashes.
         */
        public boolean equals(Object object) {
            if (!(object instanceof Axes other) || rows.length != other.rows.length || cols.length != other.cols.length) return false;
            for (int i = 0; i < rows.length; i++) if (rows[i] != other.rows[i]) return false;
            for (int i = 0; i < cols.length; i++) if (cols[i] != other.cols[i]) return false;
            return true;
        }
    }

    /**
     * The table is in one of two states: compact, with axes and cells set and full null, or
     * expanded, with full set and the other two null. Reads check full first and fall back to it
     * only when another thread expanded the table in between.
     */
    private static final class Flat extends ForwardingTable<Object, Object, Object> {
        private volatile Axes axes; private volatile Object[] cells; private volatile Table<Object, Object, Object> full;
        Flat(Axes axes, Object[] cells) { this.axes = axes; this.cells = cells; }
        private static int index(Object[] values, Object key) {
            // An identity pass runs before the equals pass, which catches keys that are the very
            // objects the table was built from. An absent key gives -1.
            for (int i = 0; i < values.length; i++) if (values[i] == key) return i;
            for (int i = 0; i < values.length; i++) if (Objects.equals(key, values[i])) return i;
            return -1;
        }
        public Object get(Object row, Object column) {
            Table<Object, Object, Object> copy = full; if (copy != null) return copy.get(row, column);
            Axes keys = axes; Object[] values = cells; if (keys == null || values == null) return full.get(row, column);
            int r = index(keys.rows, row), c = index(keys.cols, column);
            // A row or column that is not in the table yields null.
            return r < 0 || c < 0 ? null : CellStorage.at(values, r * keys.cols.length + c);
        }
        /**
         * Any Table method not overridden here, including every write, goes through this method
         * and forces expansion once. After that, all calls use the full table.
         */
        protected synchronized Table<Object, Object, Object> delegate() {
            if (full == null) {
                Axes keys = axes; Object[] values = cells;
                ArrayTable<Object, Object, Object> build = ArrayTable.create(Arrays.asList(keys.rows), Arrays.asList(keys.cols));
                for (int r = 0; r < keys.rows.length; r++) for (int c = 0; c < keys.cols.length; c++) build.put(keys.rows[r], keys.cols[c], CellStorage.at(values, r * keys.cols.length + c));
                // full is written before cells and axes are cleared, so a reader that sees either
                // of them as null is guaranteed to see the built table.
                full = build; cells = null; axes = null;
            }
            return full;
        }
        public int size() { Table<Object, Object, Object> copy = full; if (copy != null) return copy.size(); Axes keys = axes; return keys == null ? full.size() : keys.rows.length * keys.cols.length; }
        public boolean isEmpty() { Table<Object, Object, Object> copy = full; if (copy != null) return copy.isEmpty(); Axes keys = axes; return keys == null ? full.isEmpty() : keys.rows.length == 0 || keys.cols.length == 0; }
        public boolean containsRow(Object row) { Table<Object, Object, Object> copy = full; if (copy != null) return copy.containsRow(row); Axes keys = axes; return keys == null ? full.containsRow(row) : index(keys.rows, row) >= 0; }
        public boolean containsColumn(Object column) { Table<Object, Object, Object> copy = full; if (copy != null) return copy.containsColumn(column); Axes keys = axes; return keys == null ? full.containsColumn(column) : index(keys.cols, column) >= 0; }
        public boolean contains(Object row, Object column) { Table<Object, Object, Object> copy = full; if (copy != null) return copy.contains(row, column); Axes keys = axes; return keys == null ? full.contains(row, column) : index(keys.rows, row) >= 0 && index(keys.cols, column) >= 0; }
    }
}
