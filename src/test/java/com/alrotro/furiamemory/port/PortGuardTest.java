/*
 * Runs the host's mixin stage and helper stage with System.out redirected. It then searches the
 * captured text for each mixin's outcome and the helpers' counters. Last, it checks two module
 * lines from PortUi.
 */
package com.alrotro.furiamemory.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import standin.PortHost;

/** B5: the host's mixin part (Guard, WorldGuard and ChunkCapacity on stand-in class bytes), then the helpers. */
class PortGuardTest {
    @Test
    void everyPortMixinAppliesAndTheHelpersReuse() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Output is redirected for just these two calls and restored in finally, so a failing
        // stage cannot leave System.out pointed at the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            PortHost.mixins();
            PortHost.helpers();
        } finally {
            System.setOut(console);
        }
        String text = out.toString();
        // Any ": skipped" line means a guard refused one of the mixins.
        assertFalse(text.contains(": skipped"), text);
        assertTrue(text.contains("Chunk block entity map initial capacity reduced") && text.contains("bytes verified"), text);
        assertTrue(text.contains("-> CompactTagMap") && text.contains("-> CompactBlockList") && text.contains("-> AdaptiveInventory"), text);
        assertTrue(text.contains("RuntimeStats: inventories=1 structures=1 names=1 faces=1"), text);
        // The line for module 0 depends on the helper stage having run first.
        assertEquals("Text and name data: ready | reused 2/4", PortUi.moduleLine(0));
        assertEquals("Hooks ready; counts are not MiB saved", PortUi.moduleLine(6));
    }
}
