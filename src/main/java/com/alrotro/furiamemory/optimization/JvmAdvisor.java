/*
 * Builds read-only suggestions about JVM arguments. advise reads a fixed set of HotSpot options
 * through the platform MBean server into a map from name to text. It passes that map, the live
 * heap percentage and the server flag to adviseFrom, which applies each rule in turn, adds one
 * Advice per match and sorts the result by level. The rules depend only on those three inputs, so
 * adviseFrom can be driven with a hand-built map. asLines turns the result into printable lines.
 */
package com.alrotro.furiamemory.optimization;

import com.alrotro.furiamemory.HeapMetrics;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Read-only suggestions about JVM arguments, based on what the JVM is really running with.
 *
 * <p>This class only reads the options the JVM reports at runtime and suggests; it changes nothing.
 * Turning off compressed object pointers is warned about. The garbage collector in use is mentioned
 * as a note at most, never as an instruction.</p>
 */
public final class JvmAdvisor {

    /**
     * Name of the HotSpot diagnostic MXBean. getVMOption is invoked on it by name through the
     * generic MBeanServer interface.
     */
    private static final String DIAGNOSTIC_BEAN = "com.sun.management:type=HotSpotDiagnostic";

    /**
     * Bytes per mebibyte. Heap sizes arrive in bytes and are divided by this, e.g. 8589934592 / MB
     * = 8192.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * Declaration order is output order. adviseFrom sorts by ordinal, so WARN (0) comes before TIP
     * (1) and INFO (2), and reordering the constants reorders every result.
     */
    public enum Level {
        WARN,
        TIP,
        INFO
    }

    /**
     * One suggestion.
     */
    public record Advice(Level level, String title, String detail) {
    }

    /**
     * Queried one at a time by readOptions. A name this JVM does not report is simply absent from
     * the map, and every rule treats an absent option as off or as 0.
     */
    private static final String[] OPTIONS = {
            "UseG1GC",
            "UseZGC",
            "UseShenandoahGC",
            "UseParallelGC",
            "UseSerialGC",
            "UseStringDeduplication",
            "AlwaysPreTouch",
            "DisableExplicitGC",
            "UseCompressedOops",
            "InitialHeapSize",
            "MaxHeapSize"
    };

    private JvmAdvisor() {
    }

    /** Reads the running JVM and returns zero or more suggestions. Never throws. */
    public static List<Advice> advise() {
        return advise(false);
    }

    /**
     * Reads the running JVM and returns zero or more suggestions. Never throws.
     *
     * @param dedicatedServer {@code true} when this is a server JVM, where equal {@code -Xms} and
     *                        {@code -Xmx} and {@code AlwaysPreTouch} are ordinary deployment choices
     *                        rather than suggestions. False keeps the player wording.
     */
    public static List<Advice> advise(boolean dedicatedServer) {
        // Both the option read and the heap percentage run inside the try, so any Throwable from
        // either gives an empty list.
        try {
            return adviseFrom(readOptions(), HeapMetrics.liveHeapPercent(), dedicatedServer);
        } catch (Throwable ignored) {
            // List.of() is immutable, unlike the ArrayList returned on success.
            return List.of();
        }
    }

    /** Package-visible so the rules can be checked without reading the JVM; uses the player wording. */
    static List<Advice> adviseFrom(Map<String, String> options, int liveHeapPercent) {
        return adviseFrom(options, liveHeapPercent, false);
    }

    /**
     * No rule returns early, so several entries can result. Missing or unparseable sizes become 0,
     * which switches off every heap-size rule, because each one needs a positive maximum or a
     * minimum size in MB.
     */
    static List<Advice> adviseFrom(Map<String, String> options, int liveHeapPercent,
                                   boolean dedicatedServer) {
        List<Advice> advice = new ArrayList<>();

        // A flag counts as set only when its text equals "true" ignoring case, so a missing option
        // reads as false.
        boolean g1 = is(options, "UseG1GC");
        boolean zgc = is(options, "UseZGC");
        boolean shenandoah = is(options, "UseShenandoahGC");

        long max = number(options, "MaxHeapSize");
        long init = number(options, "InitialHeapSize");
        // Integer division floors to whole MB. Without MaxHeapSize, max and maxMb are both 0.
        long maxMb = max / MB;

        // The 32 GB compressed-oops limit.
        if (maxMb >= 32 * 1024) {
            // The threshold is 32 * 1024 = 32768 MB. At or above it this warning is given and the
            // compressed-oops check below is skipped.
            advice.add(new Advice(
                    Level.WARN,
                    "Heap of 32 GB or more",
                    "Above roughly 32 GB the JVM stops using compressed object pointers, so every object takes "
                            + "more room. A heap just under 32 GB usually holds more objects than a larger one."));
        } else if (options.containsKey("UseCompressedOops") && !is(options, "UseCompressedOops") && max > 0) {
            // This fires only when UseCompressedOops was actually read and is not true and a heap
            // size is known, so an absent option stays silent rather than counting as off.
            advice.add(new Advice(
                    Level.WARN,
                    "Compressed object pointers are off",
                    "-XX:-UseCompressedOops makes every object bigger even though the heap is below 32 GB."));
        }

        // A note is given only when a non-G1 collector flag is explicitly true. With no collector
        // flag true at all, nothing is said.
        boolean notG1 = !g1 && (zgc || shenandoah || is(options, "UseParallelGC") || is(options, "UseSerialGC"));
        if (notG1) {
            // Picks the first true flag in the order ZGC, Shenandoah, Parallel. Reaching "Serial
            // GC" means those three are false, which under notG1 implies UseSerialGC is true.
            String name = zgc ? "ZGC" : shenandoah ? "Shenandoah" : is(options, "UseParallelGC") ? "Parallel GC" : "Serial GC";
            advice.add(new Advice(
                    Level.INFO,
                    "Collector: " + name,
                    "Idle Heap Return is a G1 feature, so it does not apply with this collector. "
                            + "Whether JVM string deduplication is available depends on the collector and the "
                            + "Java version, so no advice is given on it here."));
        }

        // Deduplication and -Xms/-Xmx advice are given only under G1.
        if (g1) {
            if (is(options, "UseStringDeduplication")) {
                advice.add(new Advice(
                        Level.INFO,
                        "String deduplication is on",
                        "The JVM is already merging identical strings in the background."));
            } else {
                advice.add(new Advice(
                        Level.TIP,
                        "Try JVM string deduplication",
                        "Add -XX:+UseStringDeduplication to your JVM arguments. G1 then merges identical strings "
                                + "in the background, with no mod involved. A modded pack keeps hundreds of thousands "
                                + "of strings alive; how many are duplicates depends on the pack, so compare before "
                                + "and after. It uses a little GC time."));
            }

            // With a known max, init >= max also means init is positive. An init larger than max
            // lands here too.
            if (max > 0 && init >= max) {
                if (dedicatedServer) {
                    // Server setups commonly pin -Xms to -Xmx, so this is only noted.
                    advice.add(new Advice(
                            Level.INFO,
                            "Fixed-size heap (-Xms equals -Xmx)",
                            "Normal for a server: the heap never has to be resized while players are online. "
                                    + "The operating system will report all " + maxMb
                                    + " MB as reserved by design."));
                } else {
                    advice.add(new Advice(
                            Level.TIP,
                            "The heap never shrinks (-Xms equals -Xmx)",
                            "The JVM keeps all " + maxMb + " MB reserved even when the game needs less, so the "
                                    + "operating system reports the full amount. Use a smaller -Xms (for example 1G), "
                                    + "or enable Idle Heap Return, to let it shrink."));
                }
            } else if (dedicatedServer && max > 0 && init > 0 && init < max) {
                // Only servers are told to equalise the sizes, and init must be known. Example:
                // init 2147483648 and max 8589934592 bytes print 2048 MB and 8192 MB.
                advice.add(new Advice(
                        Level.TIP,
                        "Consider -Xms equal to -Xmx on a server",
                        "The heap starts at " + (init / MB) + " MB and may grow up to " + maxMb + " MB. "
                                + "Setting both to the same value is common practice on servers, because growing "
                                + "the heap while players are online can cost extra collections. "
                                + "It is a suggestion, not a requirement."));
            }
        }

        // Checked for every collector, not only G1.
        if (is(options, "AlwaysPreTouch")) {
            advice.add(new Advice(
                    Level.INFO,
                    "Pre-touch is on",
                    dedicatedServer
                            ? "-XX:+AlwaysPreTouch touches every page of the heap at start-up. Common on servers: "
                            + "it moves the cost of first use out of the time when players are online."
                            : "-XX:+AlwaysPreTouch touches every page of the heap at start-up, so the operating "
                            + "system reports the whole heap as used from the first second."));
        }

        // Also independent of the collector. The server and player texts differ in which trigger
        // they name and in whether removing the flag is suggested.
        if (is(options, "DisableExplicitGC")) {
            advice.add(new Advice(
                    Level.INFO,
                    "System.gc() is ignored",
                    dedicatedServer
                            ? "With -XX:+DisableExplicitGC, '/furiamemory clean gc' and the automatic "
                            + "GC option cannot free memory. That is fine on a server: the "
                            + "JVM collects on its own."
                            : "With -XX:+DisableExplicitGC, 'Clean + GC' and the automatic GC option cannot "
                            + "free memory. Remove the flag if you want them to work."));
        }

        // A large heap the game barely uses.
        if (liveHeapPercent >= 1 && liveHeapPercent <= 35 && maxMb >= 6 * 1024) {
            // The enclosing check allows only percentages from 1 to 35, so 0 gives no advice.
            // Multiplying before dividing keeps precision: 8192 * 20 / 100 = 1638.
            long liveMb = maxMb * liveHeapPercent / 100;
            // This is 2.2 times the live size, rounded up to a multiple of 512 MB and never below
            // 4096. For 1638: 3603.6 / 512 = 7.04, ceil 8, giving 4096. For 16384 MB at 30%: 4915
            // * 2.2 = 10813, ceil(21.12) = 22, giving 11264.
            long suggested = Math.max(4096, (long) Math.ceil(liveMb * 2.2 / 512) * 512);
            // No entry unless the suggestion is below the current maximum. For example, 6144 MB at
            // 35% gives 2150, then ceil(9.24) = 10, giving 5120, which is below 6144, so advice is
            // added.
            if (suggested < maxMb) {
                if (dedicatedServer) {
                    // Headroom on a server is ordinary; lowering -Xmx is a capacity decision.
                    advice.add(new Advice(
                            Level.INFO,
                            "The heap has a lot of headroom",
                            "The live heap is about " + liveHeapPercent + "% of " + maxMb + " MB. G1 works well with "
                                    + "headroom, so this is not a problem by itself. Lower -Xmx (for example to "
                                    + suggested + " MB) only if the machine needs the RAM, and watch the heap after "
                                    + "the busiest hour before and after."));
                } else {
                    advice.add(new Advice(
                            Level.TIP,
                            "The heap is larger than the game needs",
                            "The live heap is about " + liveHeapPercent + "% of " + maxMb + " MB. A smaller -Xmx "
                                    + "(for example " + suggested + " MB) would keep the game's real memory use the "
                                    + "same and lower what the operating system reports. Only try it if you do not see "
                                    + "out-of-memory errors in heavy moments."));
                }
            }
        }

        // Warnings first, then tips, then notes.
        advice.sort(Comparator.comparingInt(a -> a.level().ordinal()));
        // List.sort is stable, so entries of the same level keep the order the rules added them.
        return advice;
    }

    /**
     * Each option is read separately, so one failure loses only that option. Without the
     * diagnostic bean the map is empty, and adviseFrom then produces no advice.
     */
    private static Map<String, String> readOptions() {
        Map<String, String> out = new HashMap<>();
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName bean = new ObjectName(DIAGNOSTIC_BEAN);
            for (String name : OPTIONS) {
                try {
                    // getVMOption takes one String, so the signature array names java.lang.String
                    // for the invoke lookup.
                    CompositeData option = (CompositeData) server.invoke(bean, "getVMOption",
                            new Object[]{name}, new String[]{String.class.getName()});
                    // The "value" item is stored as text. A null becomes "null", which is() reads
                    // as false and number() as 0.
                    out.put(name, String.valueOf(option.get("value")));
                } catch (Exception ignored) {
                    // Unknown on this JVM or version: simply not advised on.
                }
            }
        } catch (Exception ignored) {
            // No diagnostic bean: no advice, never a failure.
        }
        return out;
    }

    /**
     * A null from a missing key is false.
     */
    private static boolean is(Map<String, String> options, String key) {
        return "true".equalsIgnoreCase(options.get(key));
    }

    /**
     * Missing, blank or non-numeric text gives 0 instead of an exception.
     */
    private static long number(Map<String, String> options, String key) {
        try {
            String value = options.get(key);
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /** Renders each piece of advice as one line. */
    public static List<String> asLines(List<Advice> advice) {
        List<String> lines = new ArrayList<>();
        for (Advice a : advice) {
            // Gives lines such as "[WARN] Heap of 32 GB or more - ...". Locale.ROOT keeps the
            // output independent of the default locale.
            lines.add(String.format(Locale.ROOT, "[%s] %s - %s", a.level(), a.title(), a.detail()));
        }
        return lines;
    }
}
