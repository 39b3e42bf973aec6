/*
 * Wraps ManualGc.request with a temporary change to G1's heap free ratios, so the collection can
 * give more committed heap back. The change is made only when G1 is in use, explicit GC is neither
 * disabled nor concurrent, the minimum heap is below the maximum, and both ratios are writable and
 * hold the values it expects. It then sets the ratios to 20 and 40, requests the GC, and puts the
 * saved values back in a finally block, logging how the committed size changed. The restored flag
 * carries the outcome of the last restore over to later calls.
 */
package com.alrotro.furiamemory.auditfix;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.VMOption;

import java.lang.management.ManagementFactory;

public final class NeoManualReturn {
    private static final String MIN = "MinHeapFreeRatio";
    private static final String MAX = "MaxHeapFreeRatio";
    /**
     * True only when the last restore succeeded.
     */
    private static boolean restored;

    private NeoManualReturn() {}

    /**
     * A value set through the management interface reports the MANAGEMENT origin, so a ratio this
     * class already put back is accepted only if the last restore succeeded; otherwise the ratio
     * must still have the DEFAULT origin.
     */
    private static boolean eligible(VMOption option, String original) {
        return option.isWriteable()
                && option.getValue().equals(original)
                && (option.getOrigin() == VMOption.Origin.DEFAULT
                || restored && option.getOrigin() == VMOption.Origin.MANAGEMENT);
    }

    public static synchronized int request() {
        HotSpotDiagnosticMXBean bridge = null;
        boolean changedMin = false;
        boolean changedMax = false;
        String originalMin = null;
        String originalMax = null;
        long before = Runtime.getRuntime().totalMemory();
        try {
            try {
                bridge = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
                // Requiring the minimum heap to be below the maximum means the committed heap has
                // room to shrink.
                if (bridge != null
                        && Boolean.parseBoolean(bridge.getVMOption("UseG1GC").getValue())
                        && !Boolean.parseBoolean(bridge.getVMOption("DisableExplicitGC").getValue())
                        && !Boolean.parseBoolean(bridge.getVMOption("ExplicitGCInvokesConcurrent").getValue())
                        && Long.parseLong(bridge.getVMOption("MinHeapSize").getValue()) < Runtime.getRuntime().maxMemory()) {
                    VMOption minOption = bridge.getVMOption(MIN);
                    VMOption maxOption = bridge.getVMOption(MAX);
                    if (eligible(minOption, "40") && eligible(maxOption, "70")) {
                        originalMin = minOption.getValue();
                        originalMax = maxOption.getValue();
                        // Each changed flag is set only after its write succeeds, so the finally
                        // block restores only what was really changed; if setting MAX throws, MIN
                        // is still put back.
                        bridge.setVMOption(MIN, "20");
                        changedMin = true;
                        bridge.setVMOption(MAX, "40");
                        changedMax = true;
                    }
                }
            } catch (RuntimeException | LinkageError error) {
                // On failure the code falls through and still requests a plain collection.
                System.out.println("[FuriaMemory] Neo manual heap return unavailable: " + error.getClass().getSimpleName());
            }
            // The GC request runs whether or not the ratios changed, and its code is returned as
            // it is.
            return ManualGc.request();
        } finally {
            boolean ok = true;
            if (changedMax) try { bridge.setVMOption(MAX, originalMax); } catch (RuntimeException | LinkageError e) { ok = false; System.err.println("[FuriaMemory] Could not restore MaxHeapFreeRatio: " + e); }
            if (changedMin) try { bridge.setVMOption(MIN, originalMin); } catch (RuntimeException | LinkageError e) { ok = false; System.err.println("[FuriaMemory] Could not restore MinHeapFreeRatio: " + e); }
            if (changedMin || changedMax) {
                // A failed restore leaves restored false, so later calls skip the ratios until
                // their values and origin qualify again.
                restored = ok;
                // Logged only when at least one ratio was changed.
                System.out.println("[FuriaMemory] Neo manual heap return: committed " + (before >> 20) + " -> " + (Runtime.getRuntime().totalMemory() >> 20) + " MiB; ratios restored=" + ok);
            }
        }
    }
}
