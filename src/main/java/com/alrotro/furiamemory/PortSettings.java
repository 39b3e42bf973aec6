/*
 * Keeps the optimization on/off flags and the cleanup numbers in static volatile fields, fills
 * them from a properties file when the class initializes, and writes them back after every change.
 * load reads the file into a fresh Properties, swaps it into the shared props, and rebuilds the
 * flags and the clamped numbers from it. toggle, cycleLength, cycleCooldown and defaults change
 * fields and then call save, which copies every field into props and writes them through a
 * temporary file that is moved over the target. Writers are synchronized, while enabled reads
 * without a lock because each writer publishes a new flags array instead of editing the old one.
 */
package com.alrotro.furiamemory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

/**
 * Optimization switches and cleanup settings stored in {@code config/furiamemory-port.properties}.
 *
 * <p>Every optimization has its own key. A key is enabled unless its value is {@code false}.</p>
 */
public final class PortSettings {
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final Path PATH = Paths.get("config", "furiamemory-port.properties");

    /** Ordered optimization keys; indices are used by {@link #enabled(int)} and {@link #toggle(int)}. */
    public static final String[] KEYS = {
            "stringTagDedup",
            "compoundTagCompact",
            "compoundTagKeyDedup",
            "listTagTrim",
            "resourceLocationDedup",
            "structurePaletteTrim",
            "structurePositionDedup",
            "structureMetadataTrim",
            "bakedModelTrim",
            "blockModelTrim",
            "multipartTrim",
            "variantListTrim",
            "overrideTrim",
            "modelVariantDedup",
            "adaptiveInventory"
    };

    /**
     * Holds every key read from the file, not just the known ones, so unknown keys survive each
     * save.
     */
    private static final Properties props = new Properties();

    /** Volatile snapshot; never mutate the array in place. */
    private static volatile boolean[] flags = all();

    /**
     * These field defaults match the fallbacks in load and the values that defaults() restores.
     */
    public static volatile int maxLength = 256;
    public static volatile int cooldown = 30;
    public static volatile int minHitRate = 25;
    public static volatile int cleanPercent = 0;
    public static volatile int cleanMinutes = 0;
    public static volatile boolean automatic = false;

    /** Last user-visible load or save state. */
    public static volatile String message = "Ready";

    /**
     * Returns a new all-true array on each call, so a published snapshot is never shared with
     * later edits.
     */
    private static boolean[] all() {
        boolean[] v = new boolean[KEYS.length];
        Arrays.fill(v, true);
        return v;
    }

    static { load(); }

    /** Lock-free read of the current snapshot. */
    public static boolean enabled(int index) { return flags[index]; }

    /**
     * A missing file is not an error: loaded stays empty and every setting takes its default. On a
     * read error, props is still replaced with whatever loaded holds.
     */
    public static synchronized void load() {
        Properties loaded = new Properties();
        try {
            if (Files.isRegularFile(PATH)) {
                try (InputStream in = Files.newInputStream(PATH)) { loaded.load(in); }
            }
        } catch (IOException | IllegalArgumentException e) {
            message = "Config read failed";
            System.err.println("[Furia Memory] " + e);
        }
        props.clear();
        props.putAll(loaded);

        boolean[] next = new boolean[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            // Only the text "false", ignoring case and outer spaces, disables a key; " FALSE "
            // disables it, while "no" or a missing key leaves it on.
            next[i] = !"false".equalsIgnoreCase(props.getProperty(KEYS[i], "true").trim());
        }
        // One volatile write publishes the whole new array, so readers see either the old flags or
        // the new ones, never a mix.
        flags = next;

        // Each value is clamped into its range, so maxInternedStringLength=10000 gives 8192 and
        // minHitRatePercent=-5 gives 0.
        maxLength = number("maxInternedStringLength", 256, 16, 8192);
        cooldown = number("cleanCooldownSeconds", 30, 0, 3600);
        minHitRate = number("minHitRatePercent", 25, 0, 99);
        cleanPercent = number("cleanOnPercentage", 0, 0, 99);
        cleanMinutes = number("cleanIntervalMinutes", 0, 0, 1440);
        // Only "true", ignoring case, turns this on; any other text or a missing key leaves it
        // off.
        automatic = Boolean.parseBoolean(props.getProperty("autoCleanEnabled", "false"));
    }

    /**
     * A value that parses is clamped to min..max, while one that does not parse, such as "abc" or
     * a number with a trailing space, returns the fallback without clamping.
     */
    private static int number(String key, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(props.getProperty(key, "" + fallback))));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * An out-of-range index throws on the clone's write, before anything is published or saved.
     */
    public static synchronized void toggle(int index) {
        boolean[] next = flags.clone();
        next[index] = !next[index];
        flags = next;
        save();
    }

    public static synchronized void cycleLength() {
        // Doubles up to 512 and then wraps to 32: 256 goes to 512 and then to 32, and a loaded 300
        // goes to 512.
        maxLength = maxLength >= 512 ? 32 : Math.min(512, maxLength * 2);
        save();
    }

    public static synchronized void cycleCooldown() {
        // Steps by 5 up to 120 and then wraps to 5: 30 goes to 35, 118 goes to 120, and a loaded
        // 600 goes straight to 5.
        cooldown = cooldown >= 120 ? 5 : Math.min(120, cooldown + 5);
        save();
    }

    /** Restores default values and saves them. */
    public static synchronized void defaults() {
        flags = all();
        maxLength = 256;
        cooldown = 30;
        minHitRate = 25;
        cleanPercent = 0;
        cleanMinutes = 0;
        automatic = false;
        save();
    }

    public static synchronized void save() {
        // Overwrites only the known keys, so other keys already in props are written out
        // unchanged.
        for (int i = 0; i < KEYS.length; i++) props.setProperty(KEYS[i], "" + flags[i]);
        props.setProperty("maxInternedStringLength", "" + maxLength);
        props.setProperty("cleanCooldownSeconds", "" + cooldown);
        props.setProperty("minHitRatePercent", "" + minHitRate);
        props.setProperty("cleanOnPercentage", "" + cleanPercent);
        props.setProperty("cleanIntervalMinutes", "" + cleanMinutes);
        props.setProperty("autoCleanEnabled", "" + automatic);
        // Always written as false.
        props.setProperty("autoCleanRunGc", "false");

        try {
            // The absolute form gives a non-null parent for the relative path.
            Files.createDirectories(PATH.toAbsolutePath().getParent());
            // The temporary file sits in the same directory, so the move stays on one file system
            // and can be atomic.
            Path temporary = Files.createTempFile(PATH.toAbsolutePath().getParent(), "furia-", ".tmp");
            try {
                try (OutputStream output = Files.newOutputStream(temporary)) {
                    props.store(output, "Furia Memory 1.2.2");
                }
                try {
                    // Readers see either the old file or the complete new one; if atomic moves are
                    // not supported, a plain replacing move is used instead.
                    Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move this finds nothing to delete; after a failure it removes
                // the leftover temporary file.
                Files.deleteIfExists(temporary);
            }
            message = "Saved";
        } catch (IOException e) {
            message = "Save failed";
            System.err.println("[Furia Memory] " + e);
        }
    }
}
