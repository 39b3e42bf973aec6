/*
 * Requests a full garbage collection through System.gc and sorts the outcome into one of five int
 * codes, which note turns into text. request checks two JVM flags first and compares the summed
 * collector counts taken before and after the call. collectAfter wraps request with heap
 * measurements, logs them, and returns a short status. The class keeps no state between calls.
 */
package com.alrotro.furiamemory.auditfix;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public final class ManualGc {
    /**
     * Result codes from request; note maps UNKNOWN and any other unlisted int to its default text.
     */
    public static final int BLOCKED = 0;
    public static final int OBSERVED = 1;
    public static final int CONCURRENT = 2;
    public static final int UNKNOWN = 3;
    public static final int FAILED = 4;

    private ManualGc() {}

    /**
     * Asks the HotSpot diagnostic bean first, and falls back to the command-line arguments if the
     * bean is null or the call throws, for example on an unknown option. In the fallback the last
     * matching argument wins: "-XX:+X -XX:-X" gives false, and no match also gives false.
     */
    private static boolean flag(String name) {
        try {
            HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            if (bean != null) return Boolean.parseBoolean(bean.getVMOption(name).getValue());
        } catch (RuntimeException | LinkageError ignored) {
        }
        boolean enabled = false;
        try {
            for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (argument.equals("-XX:+" + name)) enabled = true;
                else if (argument.equals("-XX:-" + name)) enabled = false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return enabled;
    }

    /**
     * Sums the collection counts of collectors that report a non-negative value. Returns -1 when
     * none report one or when the beans cannot be read, so callers can tell "unknown" apart from
     * zero.
     */
    private static long count() {
        long total = 0L;
        int found = 0;
        try {
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                long collections = bean.getCollectionCount();
                if (collections >= 0L) {
                    found = 1;
                    total += collections;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            return -1L;
        }
        return found != 0 ? total : -1L;
    }

    /**
     * BLOCKED returns without calling System.gc. CONCURRENT is returned even if the counts rose.
     * OBSERVED needs a valid before count and a larger after count, so 12 then 13 gives OBSERVED,
     * while -1 before gives UNKNOWN.
     */
    public static int request() {
        if (flag("DisableExplicitGC")) return BLOCKED;
        boolean concurrent = flag("ExplicitGCInvokesConcurrent");
        long before = count();
        try { System.gc(); } catch (RuntimeException | LinkageError ignored) { return FAILED; }
        long afterCycle = count();
        if (concurrent) return CONCURRENT;
        return before >= 0L && afterCycle > before ? OBSERVED : UNKNOWN;
    }

    public static boolean observed(int result) { return result == OBSERVED; }

    public static String note(int result) {
        return switch (result) {
            case BLOCKED -> "JVM blocks explicit GC; caches cleaned only.";
            case OBSERVED -> "GC cycle observed after request; heap change is a snapshot, not guaranteed savings.";
            case CONCURRENT -> "Concurrent GC requested; immediate savings cannot be confirmed.";
            case FAILED -> "GC request failed; caches cleaned only.";
            default -> "GC requested; collection not confirmed.";
        };
    }

    /**
     * beforeMB comes from the caller, and the committed sizes are measured here; shifting by 20
     * turns bytes into MiB, rounding down. The detailed heap text is returned only when a cycle
     * was observed; otherwise the note itself is returned.
     */
    public static String collectAfter(long beforeMB, String reason) {
        long beforeCommitted = Runtime.getRuntime().totalMemory() >> 20;
        int result = request();
        long afterMB = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20;
        long afterCommitted = Runtime.getRuntime().totalMemory() >> 20;
        String note = note(result);
        System.out.println("[FuriaMemory] " + reason + "; " + note + " Heap used " + beforeMB + " -> " + afterMB + " MiB; committed " + beforeCommitted + " -> " + afterCommitted + " MiB.");
        return observed(result) ? "GC observed; heap used " + beforeMB + " -> " + afterMB + " MiB" : note;
    }
}
