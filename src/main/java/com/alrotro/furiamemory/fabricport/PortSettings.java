/*
 * Keeps the port's settings as static state, filled from a properties file under config when the
 * class first loads. load parses the file into a fresh Properties and swaps it into the shared
 * settings object. It then derives one boolean per KEYS entry and five clamped integers, with
 * missing or bad entries falling back to defaults. toggle, cycleLength, cycleCooldown and defaults
 * change the fields and then call save, which writes every value back through a temp file. message
 * holds the status text set by a failed read or by save.
 */
package com.alrotro.furiamemory.fabricport;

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

public final class PortSettings {
    private static final Path PATH = Paths.get("config", "furiamemory-port.properties");
    public static final String[] KEYS = {"stringTagDedup", "compoundTagCompact", "compoundTagKeyDedup", "listTagTrim", "resourceLocationDedup", "structurePaletteTrim", "structurePositionDedup", "structureMetadataTrim", "bakedModelTrim", "blockModelTrim", "multipartTrim", "variantListTrim", "overrideTrim", "modelVariantDedup", "adaptiveInventory"};
    private static final Properties settings = new Properties();
    /**
     * Replaced as a whole and never written after it is published, so enabled always reads one
     * consistent array through the volatile reference.
     */
    private static volatile boolean[] flags = all();
    public static volatile int maxLength = 256, cooldown = 30, minHitRate = 25, cleanPercent = 0, cleanMinutes = 0;
    public static volatile boolean automatic = false;
    public static volatile String message = "Ready";
    static { load(); }
    private static boolean[] all() { boolean[] values = new boolean[KEYS.length]; Arrays.fill(values, true); return values; }
    /**
     * index is a position in KEYS; anything outside 0 to KEYS.length - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean enabled(int index) { return flags[index]; }
    public static synchronized void load() {
        Properties loaded = new Properties();
        try {
            if (Files.isRegularFile(PATH)) {
                try (InputStream stream = Files.newInputStream(PATH)) { loaded.load(stream); }
            }
        } catch (IOException | IllegalArgumentException error) { message = "Config read failed"; System.err.println("[Furia Memory] " + error); }
        // Runs even after a failed read, so settings then hold whatever was parsed before the
        // error, and any value not parsed falls back to its default.
        settings.clear(); settings.putAll(loaded);
        boolean[] values = new boolean[KEYS.length];
        // Only the text false, in any case and with surrounding spaces trimmed, turns a feature
        // off; a missing key or text such as no leaves it on.
        for (int i = 0; i < KEYS.length; i++) values[i] = !"false".equalsIgnoreCase(settings.getProperty(KEYS[i], "true").trim());
        flags = values;
        maxLength = number("maxInternedStringLength", 256, 16, 8_192);
        cooldown = number("cleanCooldownSeconds", 30, 0, 3_600);
        minHitRate = number("minHitRatePercent", 25, 0, 99);
        cleanPercent = number("cleanOnPercentage", 0, 0, 99);
        cleanMinutes = number("cleanIntervalMinutes", 0, 0, 1_440);
        automatic = Boolean.parseBoolean(settings.getProperty("autoCleanEnabled", "false"));
    }
    private static int number(String key, int fallback, int min, int max) {
        // Parsed values are clamped, so 10 for maxInternedStringLength becomes 16 and 9000 becomes
        // 8192; text that is not an integer returns the fallback instead.
        try { return Math.max(min, Math.min(max, Integer.parseInt(settings.getProperty(key, "" + fallback)))); }
        catch (NumberFormatException ignored) { return fallback; }
    }
    /**
     * Flips the flag on a clone and then publishes it, so readers never see a half-updated array.
     */
    public static synchronized void toggle(int index) { boolean[] values = flags.clone(); values[index] = !values[index]; flags = values; save(); }
    /**
     * Doubles up to 512 and then wraps: 32, 64, 128, 256, 512, 32; a loaded 300 jumps to 512, and
     * 8192 wraps to 32.
     */
    public static synchronized void cycleLength() { maxLength = maxLength >= 512 ? 32 : Math.min(512, maxLength * 2); save(); }
    /**
     * Adds 5 up to 120 and then wraps to 5; a loaded 0 becomes 5, and 3600 wraps to 5.
     */
    public static synchronized void cycleCooldown() { cooldown = cooldown >= 120 ? 5 : Math.min(120, cooldown + 5); save(); }
    public static synchronized void defaults() { flags = all(); maxLength = 256; cooldown = 30; minHitRate = 25; cleanPercent = 0; cleanMinutes = 0; automatic = false; save(); }
    public static synchronized void save() {
        // Writes into the shared settings rather than a new object, so keys this class does not
        // know, kept from the last load, are stored again.
        for (int i = 0; i < KEYS.length; i++) settings.setProperty(KEYS[i], "" + flags[i]);
        settings.setProperty("maxInternedStringLength", "" + maxLength);
        settings.setProperty("cleanCooldownSeconds", "" + cooldown);
        settings.setProperty("minHitRatePercent", "" + minHitRate);
        settings.setProperty("cleanOnPercentage", "" + cleanPercent);
        settings.setProperty("cleanIntervalMinutes", "" + cleanMinutes);
        settings.setProperty("autoCleanEnabled", "" + automatic);
        // Always written as false, whatever the file held before.
        settings.setProperty("autoCleanRunGc", "false");
        try {
            Files.createDirectories(PATH.toAbsolutePath().getParent());
            // The temp file sits in the target directory so the move below stays within one file
            // system.
            Path temporary = Files.createTempFile(PATH.toAbsolutePath().getParent(), "furia-", ".tmp");
            // After a successful move the temp file no longer exists; after a failure, the finally
            // block removes the leftover.
            try {
                try (OutputStream stream = Files.newOutputStream(temporary)) { settings.store(stream, "Furia Memory 1.2.2"); }
                // An atomic replace keeps readers from seeing a half-written file; where the file
                // system refuses it, a plain replace is used instead.
                try { Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException ignored) { Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING); }
            } finally { Files.deleteIfExists(temporary); }
            // Set only when the write and the move both succeed.
            message = "Saved";
        } catch (IOException error) { message = "Save failed"; System.err.println("[Furia Memory] " + error); }
    }
}
