package com.alrotro.furiamemory.optimization;

import com.google.common.collect.Interner;

import java.util.List;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.language.IModInfo;

/// An open-addressed table of the loaded mod ids, so known namespaces share one String
/// instance. Every failure leaves the table as it was; a miss falls back to the caller's
/// interner.
public final class ModNamespaceIndex {

    /**
     * Above this many mods, install does nothing and lookups keep using the interner.
     */
    private static final int MAX_IDS = 4096;

    /**
     * Replaced whole and never modified after it is published. An empty array means no table.
     */
    private static volatile String[] ids = new String[0];

    private ModNamespaceIndex() {
    }

    public static void early() {
        try {
            final LoadingModList loaded = LoadingModList.get();
            if (loaded != null) {
                install(loaded.getMods());
            }
        } catch (final RuntimeException | LinkageError ignored) {
            // Missing/partial loader data keeps the interner path.
        }
    }

    public static void install(final List<?> mods) {
        try {
            if (mods == null || mods.size() > MAX_IDS) {
                return;
            }
            // The smallest power of two at least twice the number of ids plus the two built-ins.
            // For example, 10 mods give 24, which rounds up to 32, so the table is at most half
            // full.
            int capacity = 8;
            while (capacity < (mods.size() + 2) * 2) {
                capacity <<= 1;
            }
            final String[] table = new String[capacity];
            // These two namespaces are in every table, whatever the loader reports.
            insert(table, "minecraft");
            insert(table, "forge");
            for (final Object entry : mods) {
                String id = null;
                if (entry instanceof IModInfo info) {
                    id = info.getModId();
                }
                if (id != null && !id.isEmpty()) {
                    insert(table, id);
                }
            }
            // Published only once fully filled, so readers never see a partial table.
            ids = table;
        } catch (final RuntimeException | LinkageError ignored) {
            // A table that cannot be built is simply not installed.
        }
    }

    private static int startIndex(final String key, final int mask) {
        final int hash = key.hashCode();
        // Folds the high hash bits into the low ones, because the mask keeps only the low bits.
        return (hash ^ (hash >>> 16)) & mask;
    }

    /**
     * Linear probing. An id that is already present is not stored twice.
     */
    private static void insert(final String[] table, final String id) {
        final int mask = table.length - 1;
        for (int slot = startIndex(id, mask), probe = 0;
             probe < table.length;
             slot = (slot + 1) & mask, probe++) {
            final String current = table[slot];
            if (current == null) {
                table[slot] = id;
                return;
            }
            if (current.equals(id)) {
                return;
            }
        }
    }

    static String known(final String id) {
        final String[] table = ids;
        if (id == null || table.length == 0) {
            return null;
        }
        final int mask = table.length - 1;
        for (int slot = startIndex(id, mask), probe = 0;
             probe < table.length;
             slot = (slot + 1) & mask, probe++) {
            final String current = table[slot];
            // An empty slot ends the probe, and null means a miss.
            if (current == null || current.equals(id)) {
                return current;
            }
        }
        return null;
    }

    /// Returns the table's instance of a known mod id, otherwise the given interner's.
    public static String select(final Interner<String> fallback, final String id) {
        final String known = known(id);
        // The interner is used only on a miss, including for a null id.
        return known != null ? known : fallback.intern(id);
    }
}
