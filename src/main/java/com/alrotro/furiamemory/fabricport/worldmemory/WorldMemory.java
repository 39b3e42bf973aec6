/*
 * Gates several world memory optimizations on system properties and on a cached check of which
 * Fabric mods are loaded, and counts how often they fire. compact copies a small Guava ArrayTable
 * into a Flat. The Flat's key arrays are shared through a weak intern map, and its cells are
 * packed by CellStorage. A Flat answers reads from the packed form until any other method calls
 * delegate, which builds a real ArrayTable once and drops the packed state.
 */
package com.alrotro.furiamemory.fabricport.worldmemory;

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
    /**
     * Summed only on read: states grows with each successful compact, while lights and offsets
     * grow with each light() and offset() call.
     */
    private static final LongAdder states = new LongAdder(), lights = new LongAdder(), offsets = new LongAdder();
    /**
     * Row i is filled with i*17, so both nibbles of every byte equal i; row 3 holds 51 (0x33) in
     * every byte.
     */
    private static final byte[][] UNIFORM = new byte[16][2048];
    /**
     * computeIfAbsent queries each mod id at most once and keeps the answer, fallback included,
     * for the life of the class.
     */
    private static final Map<String, Boolean> installed;
    private static Map<Axes, WeakReference<Axes>> axes;

    static {
        for (int i = 0; i < 16; i++) Arrays.fill(UNIFORM[i], (byte) (i * 17));
        installed = new ConcurrentHashMap<>();
        axes = new WeakHashMap<>();
    }

    // Returns the nibble value when every byte of the light array repeats it, otherwise -1.
    public static int uniform(byte[] b) {
        if (b == null || b.length != 2048) return -1;
        // The first byte is a cheap filter: 0x55 gives 85 and nibble 5, and 5*17=85, so the array
        // is compared with UNIFORM[5]; 0x12 gives 18 against 2*17=34, so it returns -1 without
        // scanning.
        int value = b[0] & 255, nibble = value & 15;
        return value == nibble * 17 && java.util.Arrays.equals(b, UNIFORM[nibble]) ? nibble : -1;
    }

    public static void light() { lights.increment(); }
    public static void offset() { offsets.increment(); }
    public static String stats() { return "World optimization events: " + (states.sum() + lights.sum() + offsets.sum()); }
    public static long lightCount() { return lights.sum(); }
    public static long stateCount() { return states.sum(); }

    private static boolean loaded(String id) {
        // If the reflective lookup fails in any way the id counts as loaded, which turns off every
        // gate that checks it.
        return installed.computeIfAbsent(id, key -> {
            try {
                Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
                Object instance = loader.getMethod("getInstance").invoke(null);
                return (Boolean) loader.getMethod("isModLoaded", String.class).invoke(instance, key);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                return true;
            }
        });
    }

    /**
     * Each of these gates is on unless its property is set to true or a listed mod is loaded;
     * vertexEnabled instead needs its property set to true to turn on.
     */
    public static boolean stateEnabled() { return !Boolean.getBoolean("furia.disableCompactStateTables") && !loaded("ferritecore") && !loaded("modernfix") && !loaded("lithium"); }
    public static boolean lightEnabled() { return !Boolean.getBoolean("furia.disableUniformLightCopies") && !loaded("starlight") && !loaded("phosphor") && !loaded("moonrise"); }
    public static boolean chunkEnabled() { return !Boolean.getBoolean("furia.disableSmallChunkOffsets") && !loaded("lithium") && !loaded("modernfix") && !loaded("moonrise"); }
    public static boolean vertexEnabled() {
        return Boolean.getBoolean("furia.experimentalVertexDedup") && !loaded("sodium") && !loaded("indium")
                && !loaded("iris") && !loaded("continuity") && !loaded("ferritecore") && !loaded("modernfix") && !loaded("lithium");
    }
    public static boolean dfuEnabled() { return !Boolean.getBoolean("furia.disableLazyDataFixer") && !loaded("modernfix"); }

    /**
     * Returns a live equal Axes if one is registered, otherwise key itself; past 32768 entries new
     * keys are returned unshared. The WeakReference value keeps the entry from holding its own key
     * strongly.
     */
    private static synchronized Axes intern(Axes key) {
        WeakReference<Axes> ref = axes.get(key);
        Axes value = ref == null ? null : ref.get();
        if (value != null) return value;
        if (axes.size() < 32768) axes.put(key, new WeakReference<>(key));
        return key;
    }

    public static Table compact(Table table) {
        if (table == null || table.getClass() != ArrayTable.class) return table;
        try {
            Object[] rows = table.rowKeySet().toArray(), cols = table.columnKeySet().toArray();
            // Each axis needs 1 to 32 keys and the table at most 1024 cells: 32 by 32 passes,
            // while 33 by 2 fails the row limit.
            if (rows.length < 1 || cols.length < 1 || rows.length > 32 || cols.length > 32 || rows.length * cols.length > 1024) return table;
            Object[] values = new Object[rows.length * cols.length];
            // Row-major layout: with 3 columns, cell (2,1) lands at 2*3+1 = 7, the same index Flat
            // reads back.
            for (int r = 0; r < rows.length; r++) for (int c = 0; c < cols.length; c++) values[r * cols.length + c] = table.get(rows[r], cols[c]);
            Flat flat = new Flat(intern(new Axes(rows, cols)), CellStorage.pack(values));
            states.increment();
            return flat;
        } catch (RuntimeException | LinkageError ignored) {
            return table;
        }
    }

    public static synchronized void clearAxes() { axes = new WeakHashMap<>(); }
    /**
     * WeakHashMap.size expunges entries whose keys were collected, so this call only prunes the
     * map.
     */
    public static synchronized void sweepAxes() { axes.size(); }

    /**
     * Compared by element identity, so two tables share an Axes only when they hold the same key
     * objects in the same order.
     */
    private static final class Axes {
        final Object[] rows, cols;
        final int hash;
        Axes(Object[] rows, Object[] cols) {
            this.rows = rows; this.cols = cols;
            int h = 1;
            for (Object row : rows) h = 31 * h + System.identityHashCode(row);
            h = 31 * h + rows.length;
            for (Object col : cols) h = 31 * h + System.identityHashCode(col);
            hash = h;
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object obj) {
            if (!(obj instanceof Axes other) || rows.length != other.rows.length || cols.length != other.cols.length) return false;
            for (int i = 0; i < rows.length; i++) if (rows[i] != other.rows[i]) return false;
            for (int i = 0; i < cols.length; i++) if (cols[i] != other.cols[i]) return false;
            return true;
        }
    }

    // Packed table that expands into a full ArrayTable the first time a non-overridden method needs it.
    private static final class Flat extends ForwardingTable<Object,Object,Object> {
        /**
         * axes and cells stay non-null until delegate expands the table; then full is set and both
         * are null. They are volatile so unsynchronized readers see either state.
         */
        private volatile Axes axes;
        private volatile Object[] cells;
        private volatile Table<Object,Object,Object> full;
        Flat(Axes axes, Object[] cells) { this.axes = axes; this.cells = cells; }
        private static int index(Object[] keys, Object key) {
            for (int i = 0; i < keys.length; i++) if (keys[i] == key) return i;
            for (int i = 0; i < keys.length; i++) if (Objects.equals(key, keys[i])) return i;
            return -1;
        }
        @Override public Object get(Object r, Object c) {
            Table<Object,Object,Object> table = full;
            if (table != null) return table.get(r, c);
            Axes local = axes; Object[] values = cells;
            // delegate writes full before nulling axes and cells, so seeing null here means full
            // is already set.
            if (local == null || values == null) return full.get(r, c);
            int ri = index(local.rows, r), ci = index(local.cols, c);
            return ri < 0 || ci < 0 ? null : CellStorage.at(values, ri * local.cols.length + ci);
        }
        /**
         * ForwardingTable sends every non-overridden method, such as put, here, so the first such
         * call expands the table for good; synchronized makes sure it is built once.
         */
        @Override protected synchronized Table<Object,Object,Object> delegate() {
            if (full == null) {
                Axes local = axes; Object[] values = cells;
                ArrayTable<Object,Object,Object> expanded = ArrayTable.create(Arrays.asList(local.rows), Arrays.asList(local.cols));
                for (int r = 0; r < local.rows.length; r++) for (int c = 0; c < local.cols.length; c++) expanded.put(local.rows[r], local.cols[c], CellStorage.at(values, r * local.cols.length + c));
                full = expanded; cells = null; axes = null;
            }
            return full;
        }
        /**
         * The size is rows times columns, since an ArrayTable keeps a cell for every key pair,
         * null values included.
         */
        @Override public int size() { Table<Object,Object,Object> table = full; if (table != null) return table.size(); Axes local = axes; return local == null ? full.size() : local.rows.length * local.cols.length; }
        @Override public boolean isEmpty() { Table<Object,Object,Object> table = full; if (table != null) return table.isEmpty(); Axes local = axes; return local == null ? full.isEmpty() : local.rows.length == 0 || local.cols.length == 0; }
        @Override public boolean containsRow(Object r) { Table<Object,Object,Object> table = full; if (table != null) return table.containsRow(r); Axes local = axes; return local == null ? full.containsRow(r) : index(local.rows, r) >= 0; }
        @Override public boolean containsColumn(Object c) { Table<Object,Object,Object> table = full; if (table != null) return table.containsColumn(c); Axes local = axes; return local == null ? full.containsColumn(c) : index(local.cols, c) >= 0; }
        @Override public boolean contains(Object r, Object c) { Table<Object,Object,Object> table = full; if (table != null) return table.contains(r, c); Axes local = axes; return local == null ? full.contains(r, c) : index(local.rows, r) >= 0 && index(local.cols, c) >= 0; }
    }
}
