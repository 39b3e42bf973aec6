/*
 * Performs manual cache cleanups with an optional explicit collection, takes
 * heap-and-deduplication snapshots, and formats heap and JVM descriptions. clean enforces a
 * configured cooldown through the shared lastCleanNanos and everCleaned fields and resets the
 * FuriaDedup caches. It then calls System.gc() unless the JVM's command-line flags disable
 * explicit collection. The public clean and snapshot entry points are synchronized on the class,
 * so they never overlap and the cooldown and last-snapshot state stay consistent. Heap figures
 * come from Runtime and are truncated to whole mebibytes.
 */
package com.alrotro.furiamemory;

import com.alrotro.furiamemory.optimization.FuriaDedup;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryManagerMXBean;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MemoryManager {
    private static final Logger LOGGER = LogManager.getLogger("furiamemory");
    /**
     * 2^20 bytes; integer division truncates, so 1.9 MiB of use reports as 1.
     */
    private static final long BYTES_PER_MB = 1_048_576L;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    /**
     * Monotonic timestamp taken at the end of the last completed clean; it means nothing until
     * everCleaned is true, which is why the cooldown check tests that flag first.
     */
    private static long lastCleanNanos;
    private static boolean everCleaned;
    /**
     * Most recent snapshot, handed out as previous by the next takeSnapshot; null until the first
     * one.
     */
    private static Snapshot lastSnapshot;

    private MemoryManager() {
    }

    public record CleanResult(long beforeMB, long afterMB, long freedMB, int reactivatedModules,
                              int resetInterners, int releasedVertexEntries, int releasedBlockPosEntries,
                              boolean skippedByCooldown, long cooldownRemainingSeconds,
                              boolean gcEffective, String note,
                              long committedBeforeMB, long committedAfterMB) {

        /**
         * The shorter constructors fill resetInterners and releasedBlockPosEntries with 0; this
         * one also zeroes both committed sizes.
         */
        public CleanResult(long beforeMB, long afterMB, long freedMB, int reactivatedModules,
                           int releasedVertexEntries, boolean skippedByCooldown, long cooldownRemainingSeconds,
                           boolean gcEffective, String note) {
            this(beforeMB, afterMB, freedMB, reactivatedModules, 0, releasedVertexEntries, 0,
                skippedByCooldown, cooldownRemainingSeconds, gcEffective, note, 0, 0);
        }

        public CleanResult(long beforeMB, long afterMB, long freedMB, int reactivatedModules,
                           int releasedVertexEntries, boolean skippedByCooldown, long cooldownRemainingSeconds,
                           boolean gcEffective, String note, long committedBeforeMB, long committedAfterMB) {
            this(beforeMB, afterMB, freedMB, reactivatedModules, 0, releasedVertexEntries, 0,
                skippedByCooldown, cooldownRemainingSeconds, gcEffective, note, committedBeforeMB, committedAfterMB);
        }

        /**
         * Also reports gcEffective as true with no note.
         */
        public CleanResult(long beforeMB, long afterMB, long freedMB, int reactivatedModules,
                           int releasedVertexEntries, boolean skippedByCooldown, long cooldownRemainingSeconds) {
            this(beforeMB, afterMB, freedMB, reactivatedModules, 0, releasedVertexEntries, 0,
                skippedByCooldown, cooldownRemainingSeconds, true, null, 0, 0);
        }
    }

    public record Snapshot(long usedHeapMB, long committedHeapMB,
                           long stringTagRequests, long stringTagHits,
                           long resourceRequests, long resourceHits,
                           long vertexRequests, long vertexHits,
                           int vertexLookupEntries, long vertexCachePeakEntries) {
    }

    public record SnapshotResult(Snapshot previous, Snapshot current) {
    }

    enum ExplicitGc {
        NORMAL,
        DISABLED,
        CONCURRENT
    }

    public static synchronized CleanResult forceClean() {
        return clean(false);
    }

    public static synchronized CleanResult forceCleanAndCollect() {
        return clean(true);
    }

    private static CleanResult clean(boolean runGarbageCollector) {
        // Negative config values are clamped to 0, which turns the cooldown off; the int is
        // widened to long before multiplying, so large second counts don't overflow.
        long cooldownNanos = (long) Math.max(0, FuriaConfig.cleanCooldownSeconds) * NANOS_PER_SECOND;
        long now = System.nanoTime();
        if (everCleaned && cooldownNanos > 0L && now - lastCleanNanos < cooldownNanos) {
            // Rounds up to whole seconds: with a 30 s cooldown and 12.2 s elapsed, 17.8 s remain,
            // and (17.8e9 + 999999999) / 1e9 gives 18.
            long remainingSeconds = (cooldownNanos - (now - lastCleanNanos) + NANOS_PER_SECOND - 1L) / NANOS_PER_SECOND;
            long heap = usedHeapMB();
            // A skip leaves the timestamp untouched, so repeated attempts don't extend the wait;
            // the same heap value fills before and after.
            return new CleanResult(heap, heap, 0L, 0, 0, 0, 0, true, remainingSeconds, true, null, 0, 0);
        }

        long before = usedHeapMB();
        long committedBefore = committedHeapMB();
        String note = null;

        int releasedVertex = 0;
        int releasedPositions = 0;
        int resetInterners = 0;
        int reactivatedModules = 0;
        // A failing cache reset is logged and turned into a note, but its counts stay 0 and the
        // collection step still runs.
        try {
            FuriaDedup.ResetResult reset = FuriaDedup.cleanCaches();
            releasedVertex = reset.releasedVertexEntries();
            releasedPositions = reset.releasedBlockPosEntries();
            resetInterners = reset.resetInterners();
            reactivatedModules = reset.reactivatedModules();
        } catch (RuntimeException exception) {
            LOGGER.error("[FuriaMemory] Cache reset failed", exception);
            note = "Cache reset failed (" + exception.getClass().getSimpleName() + "), see the log.";
        }

        boolean effective = false;
        if (runGarbageCollector) {
            ExplicitGc mode = explicitGcMode();
            // With explicit collection disabled, System.gc() is not called at all.
            if (mode == ExplicitGc.DISABLED) {
                effective = false;
                note = join(note, "The JVM runs with -XX:+DisableExplicitGC, so System.gc() is ignored.");
            } else if (mode == ExplicitGc.CONCURRENT) {
                effective = false;
                // The collection is requested but reported as not effective, since the
                // before/after difference would not reflect it.
                System.gc();
                note = join(note, "The JVM runs with -XX:+ExplicitGCInvokesConcurrent, so the collection"
                    + " finishes in the background and the freed amount cannot be measured.");
            }
            if (mode == ExplicitGc.NORMAL) {
                System.gc();
                effective = true;
            }
        }

        long after = usedHeapMB();
        long committedAfter = committedHeapMB();
        // Clamped so heap growth during the call reports 0 freed instead of a negative number;
        // e.g. 800 -> 820 MB gives 0.
        long freed = Math.max(0L, before - after);
        // The cooldown runs from the end of the clean, so time spent in the collection counts
        // before it, not toward it.
        lastCleanNanos = System.nanoTime();
        everCleaned = true;
        LOGGER.info("[FuriaMemory] Cache cleanup: {} vertex entries discarded, {} structure-position entries discarded,"
            + " {} interners reset, {} modules reactivated, manual GC: {}",
            releasedVertex, releasedPositions, resetInterners, reactivatedModules, runGarbageCollector);
        return new CleanResult(before, after, freed, reactivatedModules, resetInterners,
            releasedVertex, releasedPositions, false, 0L, effective, note, committedBefore, committedAfter);
    }

    private static void noCollection() {
    }

    public static synchronized SnapshotResult takeSnapshot() {
        Snapshot current = new Snapshot(
            usedHeapMB(),
            committedHeapMB(),
            FuriaDedup.stringTagRequests(),
            FuriaDedup.stringTagHits(),
            FuriaDedup.resourceRequests(),
            FuriaDedup.resourceHits(),
            FuriaDedup.vertexRequests(),
            FuriaDedup.vertexHits(),
            FuriaDedup.vertexLookupEntries(),
            FuriaDedup.vertexCachePeakEntries()
        );
        Snapshot previous = lastSnapshot;
        lastSnapshot = current;
        return new SnapshotResult(previous, current);
    }

    public static long usedHeapMB() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is committed minus free, so it ignores the uncommitted space up to the
        // maximum.
        return (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB;
    }

    public static long maxHeapMB() {
        return Runtime.getRuntime().maxMemory() / BYTES_PER_MB;
    }

    public static long committedHeapMB() {
        return Runtime.getRuntime().totalMemory() / BYTES_PER_MB;
    }

    public static String describeHeap() {
        return usedHeapMB() + " MB used / " + committedHeapMB() + " MB committed / " + maxHeapMB() + " MB max";
    }

    public static String describeJvm() {
        // Collector names are joined with ' + ', so two collectors A and B print as 'A + B'; with
        // no collector beans the GC part is empty.
        String collectors = ManagementFactory.getGarbageCollectorMXBeans().stream()
            .map(MemoryManagerMXBean::getName)
            .collect(Collectors.joining(" + "));
        // Missing system properties print as '?'.
        return "Java " + System.getProperty("java.version", "?")
            + " (" + System.getProperty("java.vm.name", "?") + "), GC: " + collectors;
    }

    // HotSpot allows later arguments to replace earlier VM options, so replay the list in order.
    static ExplicitGc explicitGcMode() {
        try {
            return parseExplicitGc(ManagementFactory.getRuntimeMXBean().getInputArguments());
        } catch (RuntimeException exception) {
            return ExplicitGc.NORMAL;
        }
    }

    /**
     * Flags are matched as exact strings, so other spellings are ignored, and disabled outranks
     * concurrent when both end up set. Example: +DisableExplicitGC, +ExplicitGCInvokesConcurrent,
     * then -DisableExplicitGC ends as CONCURRENT.
     */
    static ExplicitGc parseExplicitGc(List<String> jvmArguments) {
        boolean disabled = false;
        boolean concurrent = false;
        for (String argument : jvmArguments) {
            switch (argument) {
                case "-XX:+DisableExplicitGC" -> disabled = true;
                case "-XX:-DisableExplicitGC" -> disabled = false;
                case "-XX:+ExplicitGCInvokesConcurrent" -> concurrent = true;
                case "-XX:-ExplicitGCInvokesConcurrent" -> concurrent = false;
                default -> {
                }
            }
        }
        if (disabled) {
            return ExplicitGc.DISABLED;
        }
        return concurrent ? ExplicitGc.CONCURRENT : ExplicitGc.NORMAL;
    }

    private static String join(String first, String second) {
        // A null first part yields the second alone, so notes build up with a single space between
        // them.
        return first == null ? second : first + " " + second;
    }

}
