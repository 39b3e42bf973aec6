package com.alrotro.furiamemory.port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Cleanup settings and cleaning for the 26.x port. The settings are kept in the config directory
 * under the keys PortSettings uses. Automatic cleanup releases caches only and never requests a
 * GC; it runs every "Clean every" minutes, or when the used heap share reaches "Clean at used
 * heap", which is checked at most every 5 minutes. clean() is the manual path with a GC. Every
 * clean starts the cooldown, and 0 disables it.
 */
public final class Cleanup {
    private static final long MINUTE = 60_000_000_000L, PRESSURE_SPACING = 5 * MINUTE;
    private static final Properties settings = new Properties();
    private static Path file;
    private static volatile boolean automatic, scheduled;
    private static volatile int percent, minutes, cooldown = 30;
    private static long last, lastAuto = System.nanoTime(), lastCheck = lastAuto;
    private static boolean cleaned;
    private Cleanup() {}

    /**
     * Reads the settings (a missing file is written with the defaults) and schedules the automatic
     * check once a minute on a daemon thread.
     */
    public static synchronized void start(Path configDir) {
        file = configDir.resolve("furiamemory-port.properties");
        try { if (Files.isRegularFile(file)) try (InputStream in = Files.newInputStream(file)) { settings.load(in); } }
        catch (IOException | IllegalArgumentException error) { Core.log("cleanup settings", error); }
        automatic = Boolean.parseBoolean(settings.getProperty("autoCleanEnabled", "false"));
        percent = number("cleanOnPercentage", 0, 99);
        minutes = number("cleanIntervalMinutes", 0, 1_440);
        cooldown = number("cleanCooldownSeconds", 30, 3_600);
        if (!Files.exists(file)) save(automatic, percent, minutes, cooldown);
        lastAuto = lastCheck = System.nanoTime();
        if (scheduled) return;
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Furia Memory automatic cleanup");
            thread.setDaemon(true); return thread;
        }).scheduleWithFixedDelay(() -> {
            try {
                String result = tick(System.nanoTime(), (int) (SafeCleanup.used() * 100 / Runtime.getRuntime().maxMemory()));
                if (!result.isEmpty()) System.getLogger("FuriaMemory").log(System.Logger.Level.INFO, "Automatic cleanup: " + result);
            } catch (RuntimeException | LinkageError error) { Core.log("automatic cleanup", error); }
        }, 60, 60, TimeUnit.SECONDS);
        scheduled = true;
    }

    /** Out-of-range numbers are clamped; text that is not a number takes the fallback. */
    private static int number(String key, int fallback, int max) {
        try { return Math.max(0, Math.min(max, Integer.parseInt(settings.getProperty(key, "" + fallback).trim()))); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    private static boolean save(boolean auto, int percent, int minutes, int seconds) {
        settings.setProperty("autoCleanEnabled", "" + auto);
        settings.setProperty("cleanOnPercentage", "" + percent);
        settings.setProperty("cleanIntervalMinutes", "" + minutes);
        settings.setProperty("cleanCooldownSeconds", "" + seconds);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) { settings.store(out, "Furia Memory"); }
            return true;
        } catch (IOException | RuntimeException error) { Core.log("cleanup settings save", error); return false; }
    }

    public static long usedMB() { return SafeCleanup.used() >> 20; }
    public static int threshold() { return percent; }
    public static int interval() { return minutes; }
    public static int cooldown() { return cooldown; }
    public static boolean automatic() { return automatic; }

    /** Saves the screen's values; false means the file could not be written and the old values stay. */
    public static synchronized boolean applySettings(boolean auto, int percent, int minutes, int seconds) {
        if (!save(auto, percent, minutes, seconds)) return false;
        automatic = auto; Cleanup.percent = percent; Cleanup.minutes = minutes; cooldown = seconds;
        // The interval and the heap check count from the new settings.
        lastAuto = lastCheck = System.nanoTime();
        return true;
    }

    /** Manual path: cache reset and GC. */
    public static String clean() { return run(System.nanoTime(), true); }
    public static String cleanCaches() { return run(System.nanoTime(), false); }

    /** Pause path: no cooldown check, but it starts the cooldown. */
    public static synchronized String cleanPaused() { last = System.nanoTime(); cleaned = true; return SafeCleanup.runPaused(true); }

    /** Whole seconds left, rounded up. */
    static synchronized long cooldownLeft(long now) {
        return cleaned ? Math.max(0L, (cooldown * 1_000_000_000L - (now - last) + 999_999_999L) / 1_000_000_000L) : 0L;
    }

    static synchronized String run(long now, boolean gc) {
        long left = cooldownLeft(now);
        if (left > 0) return "Cleanup cooldown active; wait " + left + " s.";
        last = now; cleaned = true;
        return SafeCleanup.run(gc);
    }

    /** One automatic check; "" when nothing ran. */
    static synchronized String tick(long now, int heapPercent) {
        if (!automatic) return "";
        boolean byTime = minutes > 0 && now - lastAuto >= minutes * MINUTE, byHeap = false;
        if (percent > 0 && now - lastCheck >= PRESSURE_SPACING) { lastCheck = now; byHeap = heapPercent >= percent; }
        if (!byTime && !byHeap) return "";
        lastAuto = now;
        return run(now, false);
    }
}
