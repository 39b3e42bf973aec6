/*
 * Checks that a pause cleanup landing inside the cooldown of a manual Clean logs a cache sweep and
 * no GC. The manual Clean runs first, then two paused ticks with standard output captured, so the
 * logged line can be matched.
 */
package com.alrotro.furiamemory.fabricport.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Inside a manual Clean's cooldown the pause cleanup only sweeps the caches (PauseSweep), without a GC. */
class FabricPauseCleanupTest {
    @Test
    void pauseInsideTheManualCleanCooldownOnlySweeps() throws Exception {
        PortableCore.cleanAndCollect();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            PauseCleanup.tick(true, true);
            // The second tick falls 3.1 s after the first, past the 3 s a pause must last before
            // anything is logged.
            Thread.sleep(3_100L);
            PauseCleanup.tick(true, true);
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("[FuriaMemory] Fabric pause: manual Clean recently requested; cache maintenance groups=3"), out.toString());
    }
}
