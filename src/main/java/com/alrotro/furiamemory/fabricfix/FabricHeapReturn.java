/*
 * Requests a GC while G1's MinHeapFreeRatio and MaxHeapFreeRatio are briefly lowered to 20 and 40,
 * then restores them. The ratios change only when G1 is in use, explicit GC is neither disabled
 * nor concurrent, and the minimum heap is below the maximum. Both ratios must also still read 40
 * and 70. The restore runs in finally, and its outcome is kept in restored.
 */
package com.alrotro.furiamemory.fabricfix;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.VMOption;

import java.lang.management.ManagementFactory;

/** Best-effort temporary G1 free-ratio bias around Fabric Clean. */
public final class FabricHeapReturn {
    private static final String MIN = "MinHeapFreeRatio";
    private static final String MAX = "MaxHeapFreeRatio";
    private static boolean restored;

    private FabricHeapReturn() {}

    /**
     * After a successful restore, the ratios read 40 and 70 with origin MANAGEMENT. They are
     * accepted only while restored is true, so management-set values are left alone after a failed
     * restore.
     */
    private static boolean eligible(VMOption option, String original) {
        return option.isWriteable() && option.getValue().equals(original)
            && (option.getOrigin() == VMOption.Origin.DEFAULT || (restored && option.getOrigin() == VMOption.Origin.MANAGEMENT));
    }

    public static synchronized void request() {
        HotSpotDiagnosticMXBean mx = null;
        boolean changedMin = false, changedMax = false;
        String originalMin = null, originalMax = null;
        long before = Runtime.getRuntime().totalMemory();
        try {
            try {
                mx = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
                if (mx != null
                    && Boolean.parseBoolean(mx.getVMOption("UseG1GC").getValue())
                    && !Boolean.parseBoolean(mx.getVMOption("DisableExplicitGC").getValue())
                    && !Boolean.parseBoolean(mx.getVMOption("ExplicitGCInvokesConcurrent").getValue())
                    && Long.parseLong(mx.getVMOption("MinHeapSize").getValue()) < Runtime.getRuntime().maxMemory()) {
                    VMOption minOption = mx.getVMOption(MIN);
                    VMOption maxOption = mx.getVMOption(MAX);
                    if (eligible(minOption, "40") && eligible(maxOption, "70")) {
                        originalMin = minOption.getValue();
                        originalMax = maxOption.getValue();
                        mx.setVMOption(MIN, "20");
                        // Each flag is marked right after its setter succeeds, so finally restores
                        // only what actually changed.
                        changedMin = true;
                        mx.setVMOption(MAX, "40");
                        changedMax = true;
                    }
                }
            } catch (RuntimeException | LinkageError error) {
                System.out.println("[FuriaMemory] Fabric Clean heap return unavailable: " + error.getClass().getSimpleName());
            }
            // Runs even if the ratios were not changed, so a plain GC request still happens.
            System.gc();
        } finally {
            boolean ok = true;
            // Each restore failure is logged rather than thrown, so the other restore is still
            // attempted.
            if (changedMax) try { mx.setVMOption(MAX, originalMax); } catch (RuntimeException | LinkageError error) { ok = false; System.err.println("[FuriaMemory] Could not restore " + MAX + ": " + error); }
            if (changedMin) try { mx.setVMOption(MIN, originalMin); } catch (RuntimeException | LinkageError error) { ok = false; System.err.println("[FuriaMemory] Could not restore " + MIN + ": " + error); }
            if (changedMin || changedMax) {
                restored = ok;
                System.out.println("[FuriaMemory] Fabric Clean heap return: committed " + (before >> 20)
                    + " -> " + (Runtime.getRuntime().totalMemory() >> 20)
                    + " MiB; ratios restored=" + ok);
            }
        }
    }
}
