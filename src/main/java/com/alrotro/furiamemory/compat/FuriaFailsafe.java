package com.alrotro.furiamemory.compat;

import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The self healing net.
 *
 * <p>When one module throws, it is tripped: switched OFF for the rest of the
 * session while the game carries on. The error is logged once, the first
 * time a module trips.
 */
public final class FuriaFailsafe {

    private static final Logger LOGGER = LogManager.getLogger("furiamemory");

    /**
     * Indexed by Feature ordinal, so the array length follows the enum; reordering the enum stays
     * consistent because both sides use ordinal.
     */
    private static final AtomicReferenceArray<String> TRIPPED =
            new AtomicReferenceArray<>(CompatPolicy.Feature.values().length);

    /** Set once the mixin config plugin has been loaded. */
    private static volatile boolean pluginLoaded;

    private FuriaFailsafe() {}

    /** Called by the mixin plugin the moment it is loaded. */
    public static void markPluginLoaded() {
        pluginLoaded = true;
    }

    /** True once our mixin plugin has been loaded. */
    public static boolean pluginLoaded() {
        return pluginLoaded;
    }

    public static boolean isTripped(CompatPolicy.Feature feature) {
        return TRIPPED.get(feature.ordinal()) != null;
    }

    /** Why the session turned the module off, null if it has not. */
    public static String reason(CompatPolicy.Feature feature) {
        return TRIPPED.get(feature.ordinal());
    }

    public static void trip(CompatPolicy.Feature feature, Throwable error) {
        // The reason holds the exception's simple class name and message, which may read "null"
        // when the message is absent.
        String why = error.getClass().getSimpleName() + ": " + error.getMessage();
        // Only the first error per module is stored and logged; later trips keep the first reason
        // and stay silent.
        if (TRIPPED.compareAndSet(feature.ordinal(), null, why)) {
            LOGGER.warn("[FuriaMemory] The '{}' module hit an error and was switched off for this session. "
                    + "The game keeps running. Please report this with latest.log.", feature.label, error);
        }
    }
}
