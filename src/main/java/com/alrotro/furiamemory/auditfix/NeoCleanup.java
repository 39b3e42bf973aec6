/*
 * Runs a manual memory cleanup: it resets several caches one after another, requests a collection
 * through NeoManualReturn for a deep clean, measures the heap before and after, and returns a
 * CleanResult; message turns that result into a short status line. Light and deep cleanups each
 * have their own cooldown timestamp, kept in static fields and guarded by the class lock, since
 * clean and cooldownRemaining are synchronized. Each reset step catches its own failure, so one
 * failure marks the result partial but does not stop the later steps.
 */
package com.alrotro.furiamemory.auditfix;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.MemoryManager;
import com.alrotro.furiamemory.PortSettings;
import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.PortableCore;
import com.alrotro.furiamemory.worldmemory.SmallMemory;
import com.alrotro.furiamemory.worldmemory.WorldMemory;

public final class NeoCleanup {
    /**
     * System.nanoTime values, which have no fixed origin, so the did flags rather than zero mark
     * "never run".
     */
    private static long lastLight;
    private static long lastDeep;
    private static boolean didLight;
    private static boolean didDeep;

    private NeoCleanup() {}

    /**
     * Uses the larger of the two cooldown settings, converts it to nanoseconds, and rounds the
     * time left up to whole seconds. With 30 s and 12.3 s elapsed, 17.7e9 ns remain, which gives
     * 18. Returns 0 before the first run of that kind.
     */
    private static long left(boolean deep, long now) {
        long cooldown = Math.max(0, Math.max(FuriaConfig.cleanCooldownSeconds, PortSettings.cooldown)) * 1_000_000_000L;
        if (deep ? !didDeep : !didLight) return 0L;
        long elapsed = now - (deep ? lastDeep : lastLight);
        return elapsed >= cooldown ? 0L : (cooldown - elapsed + 999_999_999L) / 1_000_000_000L;
    }

    /**
     * Reports only the deep-clean cooldown.
     */
    public static synchronized long cooldownRemaining() { return left(true, System.nanoTime()); }

    public static synchronized MemoryManager.CleanResult clean(boolean deep) {
        long now = System.nanoTime();
        long before = MemoryManager.usedHeapMB();
        long committedBefore = MemoryManager.committedHeapMB();
        long wait = left(deep, now);
        // A skip returns before equal to after and does not touch the timestamps, so repeated
        // attempts do not push the cooldown further out.
        if (wait > 0L) return new MemoryManager.CleanResult(before, before, 0L, 0, 0, true, wait, false, "Cleanup cooldown", committedBefore, committedBefore);

        int entries = 0;
        int modules = 0;
        boolean complete = true;
        String note = "";
        // entries and modules stay 0 if this reset throws.
        try { FuriaDedup.ResetResult reset = FuriaDedup.reset(); entries = reset.releasedVertexEntries(); modules = reset.reactivatedModules(); }
        catch (RuntimeException | LinkageError e) { complete = false; note = "Native cache reset failed: " + e.getClass().getSimpleName(); }
        try { note = join(note, PortableCore.resetForManual()); } catch (RuntimeException | LinkageError e) { complete = false; note = join(note, "Portable cache reset failed: " + e.getClass().getSimpleName()); }
        try { SmallMemory.clearLookups(); note = join(note, "World lookup caches cleared"); } catch (RuntimeException | LinkageError e) { complete = false; note = join(note, "World lookup reset failed: " + e.getClass().getSimpleName()); }
        try { WorldMemory.clearAxes(); } catch (RuntimeException | LinkageError e) { complete = false; note = join(note, "State axes reset failed: " + e.getClass().getSimpleName()); }

        boolean collectionOk = false;
        // The deep path gets a ManualGc code back from NeoManualReturn, which may adjust heap
        // ratios around the collection.
        if (deep) { int result = NeoManualReturn.request(); collectionOk = ManualGc.observed(result); note = join(note, ManualGc.note(result)); }
        else note = join(note, "No GC requested.");

        long after = MemoryManager.usedHeapMB();
        long committedAfter = MemoryManager.committedHeapMB();
        // The timestamp is taken after the work is done, so the cooldown counts from completion,
        // and it is recorded even for a partial cleanup.
        if (deep) { lastDeep = System.nanoTime(); didDeep = true; } else { lastLight = System.nanoTime(); didLight = true; }
        // message() looks for this prefix to report a partial cleanup.
        if (!complete) note = "Partial cleanup; " + note;
        System.out.println("[FuriaMemory] " + (deep ? "Clean" : "Clean caches") + ": " + note + "; heap used " + before + " -> " + after + " MiB; committed " + committedBefore + " -> " + committedAfter + " MiB; vertex entries discarded " + entries);
        // The freed amount is clamped to zero when the heap grew during the cleanup.
        return new MemoryManager.CleanResult(before, after, Math.max(0L, before - after), modules, entries, false, 0L, collectionOk, note, committedBefore, committedAfter);
    }

    private static String join(String left, String right) { return left.isEmpty() ? right : left + "; " + right; }

    /**
     * Checks run in order: cooldown first, then a partial cleanup, then a light clean, and only
     * then whether the GC was confirmed.
     */
    public static String message(boolean deep) {
        MemoryManager.CleanResult result = clean(deep);
        if (result.skippedByCooldown()) return "Cleanup cooldown: " + result.cooldownRemainingSeconds() + "s";
        if (result.note() != null && result.note().startsWith("Partial cleanup")) return "Partial cleanup; see latest.log";
        if (!deep) return "Caches cleared (no GC)";
        if (result.gcEffective()) return "Clean: " + result.beforeMB() + " -> " + result.afterMB() + " MiB (GC)";
        return "GC not confirmed; see latest.log";
    }
}
