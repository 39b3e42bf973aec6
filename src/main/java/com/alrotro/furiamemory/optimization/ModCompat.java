package com.alrotro.furiamemory.optimization;

import com.alrotro.furiamemory.compat.CompatPolicy;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.LoadingModList;

/**
 * Presence checks for mods Furia adapts to. Each check asks the live mod registry
 * first and caches its answer; while the registry is not queryable it falls back to
 * the loader's mod file scan without caching.
 */
public final class ModCompat {

    private static volatile Boolean modernFixCached;
    private static volatile Boolean ferriteCoreCached;
    private static volatile Boolean allTheLeaksCached;
    private static volatile Boolean memoryLeakFixCached;

    private ModCompat() {}

    /** Whether ModernFix is present. */
    public static boolean hasModernFix() {
        if (modernFixCached != null) return modernFixCached;
        Boolean registered = queryModList("modernfix");
        // Only a definite registry answer is cached; during early loading the scan result is
        // returned uncached so a later registry answer can replace it.
        if (registered != null) return modernFixCached = registered;
        return queryLoadingModList("modernfix");
    }

    /** Whether FerriteCore is present. */
    public static boolean hasFerriteCore() {
        if (ferriteCoreCached != null) return ferriteCoreCached;
        Boolean registered = queryModList("ferritecore");
        if (registered != null) return ferriteCoreCached = registered;
        return queryLoadingModList("ferritecore");
    }

    /** Whether AllTheLeaks is present; cached separately from {@link #hasMemoryLeakFix()}. */
    public static boolean hasAllTheLeaks() {
        if (allTheLeaksCached != null) return allTheLeaksCached;
        Boolean registered = queryModList("alltheleaks");
        if (registered != null) return allTheLeaksCached = registered;
        return queryLoadingModList("alltheleaks");
    }

    /** Whether MemoryLeakFix is present. */
    public static boolean hasMemoryLeakFix() {
        if (memoryLeakFixCached != null) return memoryLeakFixCached;
        Boolean registered = queryModList("memoryleakfix");
        if (registered != null) return memoryLeakFixCached = registered;
        return queryLoadingModList("memoryleakfix");
    }

    /** Compat summary provided by {@link CompatPolicy}. */
    public static String describe() {
        return CompatPolicy.describe();
    }

    /** Authoritative query once the mod registry is live; null while it is not queryable. */
    private static Boolean queryModList(String modId) {
        try {
            ModList list = ModList.get();
            // A null registry or any failure gives null, which callers treat as "ask again later"
            // rather than "absent".
            return list == null ? null : list.isLoaded(modId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Loader-scan fallback: sees mod files found before the registry exists. */
    private static boolean queryLoadingModList(String modId) {
        try {
            LoadingModList list = LoadingModList.get();
            // Any failure here is reported as absent, and since this result is never cached, the
            // next call tries again.
            return list != null && list.getModFileById(modId) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

}
