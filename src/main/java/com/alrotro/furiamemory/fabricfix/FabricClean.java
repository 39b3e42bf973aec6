/*
 * Requests an explicit garbage collection and logs heap, GC count, process memory, non-heap and
 * buffer-pool figures around it. collect reads the GC count and two JVM flags and logs the
 * starting state. If explicit GC is disabled it stops there; otherwise it calls
 * FabricHeapReturn.request and PauseSweep.fabric and logs an immediate sample. It then schedules
 * one delayed sample on a daemon thread, guarded by the pending flag. The returned summary
 * compares heap used and committed before and right after the request.
 */
package com.alrotro.furiamemory.fabricfix;

import com.alrotro.furiamemory.returnfix.PauseSweep;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryManagerMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/** Fabric on-demand cleanup: GC request and memory reporting. */
public final class FabricClean {
    /**
     * True while a delayed report thread is scheduled. It stops repeated collect calls from
     * stacking several report threads.
     */
    private static final AtomicBoolean pending = new AtomicBoolean();
    private FabricClean() {}

    public static long used() {
        // The shift by 20 turns bytes into MiB, rounding down. For example, 3,670,016 bytes gives
        // 3.
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() >> 20;
    }

    public static long committed() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted() >> 20;
    }

    private static long count() {
        long count = 0;
        boolean found = false;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long current = bean.getCollectionCount();
            // Collectors report -1 when their count is undefined, and those are skipped. The
            // method returns -1 only if no collector has a count.
            if (current >= 0) { count += current; found = true; }
        }
        return found ? count : -1;
    }

    private static String option(String name) {
        try {
            var mx = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            // Any failure, such as an option name the VM rejects, yields the literal "unknown",
            // which callers test for.
            return mx == null ? "unknown" : mx.getVMOption(name).getValue();
        } catch (RuntimeException | LinkageError ignored) { return "unknown"; }
    }

    private static boolean flag(String name) {
        String value = option(name);
        // If the diagnostic bean cannot answer, the method scans the JVM arguments instead. The
        // last -XX:+ or -XX:- for the name wins, and the default is false.
        if (!value.equals("unknown")) return Boolean.parseBoolean(value);
        boolean enabled = false;
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.equals("-XX:+" + name)) enabled = true;
            if (argument.equals("-XX:-" + name)) enabled = false;
        }
        return enabled;
    }

    private static String mibOption(String name) {
        // A non-numeric value, including "unknown", fails to parse and is reported as "unknown".
        try { return (Long.parseLong(option(name)) >> 20) + " MiB"; }
        catch (NumberFormatException ignored) { return "unknown"; }
    }

    public static String partial(Throwable error) {
        String value = "Partial cache cleanup: " + error.getClass().getSimpleName();
        System.err.println("[FuriaMemory] " + value);
        return value;
    }

    public static String processMemory() {
        try {
            if (System.getProperty("os.name", "").startsWith("Linux")) {
                // Linux reports VmRSS in kB, so dividing by 1024 gives MiB. For example, "VmRSS:
                // 524288 kB" gives 512.
                for (String line : Files.readAllLines(Path.of("/proc/self/status")))
                    if (line.startsWith("VmRSS:")) return (Long.parseLong(line.trim().split("\\s+")[1]) / 1024) + " MiB (Linux RSS)";
            }
            if (System.getProperty("os.name", "").startsWith("Windows")) {
                // The OSHI library is reached through reflection, so there is no compile-time
                // dependency on it. A missing class or method lands in the catch, and the result
                // is "unavailable".
                Class<?> info = Class.forName("oshi.SystemInfo");
                Object system = info.getMethod("getOperatingSystem").invoke(info.getConstructor().newInstance());
                Class<?> os = Class.forName("oshi.software.os.OperatingSystem");
                // Math.toIntExact throws if the pid does not fit in an int, which also ends in
                // "unavailable".
                Object process = os.getMethod("getProcess", int.class).invoke(system, Math.toIntExact(ProcessHandle.current().pid()));
                if (process == null) return "unavailable";
                long resident = ((Number) Class.forName("oshi.software.os.OSProcess").getMethod("getResidentSetSize").invoke(process)).longValue();
                return (resident >> 20) + " MiB (total working set, not private working set)";
            }
        } catch (Exception | LinkageError ignored) {}
        return "unavailable";
    }

    private static String nativePools() {
        StringBuilder out = new StringBuilder();
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class))
            out.append(pool.getName()).append('=').append(pool.getMemoryUsed() >> 20).append(" MiB; ");
        return out.toString();
    }

    private static String collectors() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
            .map(MemoryManagerMXBean::getName).collect(Collectors.joining(" + "));
    }

    /**
     * Compares the before figures passed in with values read at call time. Passing the same before
     * figures gives comparable snapshots for the immediate and the delayed calls.
     */
    private static void log(String label, long beforeUsed, long beforeCommitted, long beforeCount, String note) {
        System.out.println("[FuriaMemory/Fabric1211 Clean] " + label + ": heap used " + beforeUsed + " -> " + used()
            + " MiB; committed " + beforeCommitted + " -> " + committed() + " MiB; GC count " + beforeCount
            + " -> " + count() + "; process RSS=" + processMemory()
            + "; nonheap=" + (ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed() >> 20)
            + " MiB; buffer pools: " + nativePools() + "; " + note);
    }

    public static String collect(long usedBefore, long committedBefore, String note) {
        long countBefore = count();
        // Both flags are read before the request. With DisableExplicitGC set, System.gc does
        // nothing, so collect returns early and reports the request as blocked.
        boolean disabled = flag("DisableExplicitGC");
        boolean concurrent = flag("ExplicitGCInvokesConcurrent");
        System.out.println("[FuriaMemory/Fabric1211 Clean] Java=" + System.getProperty("java.version")
            + "; collectors=" + collectors() + "; minHeap=" + mibOption("MinHeapSize")
            + "; initialHeap=" + mibOption("InitialHeapSize") + "; maxHeap=" + mibOption("MaxHeapSize")
            + "; freeRatios=" + option("MinHeapFreeRatio") + "/" + option("MaxHeapFreeRatio")
            + "; DisableExplicitGC=" + disabled + "; ExplicitGCInvokesConcurrent=" + concurrent);
        log("before request", usedBefore, committedBefore, countBefore, note);
        if (disabled) { log("blocked", usedBefore, committedBefore, countBefore, note); return "GC blocked by JVM; see log."; }
        try { FabricHeapReturn.request(); } catch (RuntimeException | LinkageError error) { log("request failed", usedBefore, committedBefore, countBefore, note); return "GC request failed; see log."; }
        PauseSweep.fabric();
        // The after values are read before the immediate log, so the returned summary reflects the
        // state right after the request.
        long afterUsed = used();
        long afterCount = count();
        long afterCommitted = committed();
        log("immediate", usedBefore, committedBefore, countBefore, note);
        // Only one delayed report can run at a time; if one is still pending, this call schedules
        // nothing. The flag is cleared in finally, or in the catch if the thread could not be
        // started.
        if (pending.compareAndSet(false, true)) {
            try {
                Thread thread = new Thread(() -> {
                    try {
                        Thread.sleep(2_000L);
                        PauseSweep.fabric();
                        log("2s sample (no extra GC)", usedBefore, committedBefore, countBefore, note);
                    } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                    finally { pending.set(false); }
                }, "Furia-Fabric1211-Clean-Report");
                // Daemon, so the sleeping reporter does not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                thread.start();
            } catch (RuntimeException | LinkageError ignored) { pending.set(false); }
        }
        // With ExplicitGCInvokesConcurrent the result is reported as concurrent. Otherwise a rise
        // in the summed count, such as 41 to 42, means "GC observed", and an unknown or unchanged
        // count gives "GC requested".
        String confirmation = concurrent ? "GC concurrent" : (countBefore >= 0 && afterCount > countBefore) ? "GC observed" : "GC requested";
        // A note starting with "Partial", as built by CleanSteps.joinResult or partial, is flagged
        // at the front of the summary.
        return (note.startsWith("Partial") ? "Partial; " : "") + confirmation + ": " + usedBefore + " -> " + afterUsed
            + " MiB; reserved " + committedBefore + " -> " + afterCommitted + " MiB";
    }
}
