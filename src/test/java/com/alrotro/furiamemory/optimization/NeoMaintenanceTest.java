/*
 * Drives the launcher's neo mode to check that pressing the settings key leaves a daemon thread
 * named for maintenance running. It then calls FuriaDedup directly to check that a native-cache
 * sweep keeps interned strings and request counters. Last, it checks that PortableCore.maintenance
 * clears its pools once the idle interval or the heap-share rule is met. PortableCore's private
 * lastAuto time is rewound by reflection instead of sleeping, so each maintenance call is judged
 * against the idle time set just before it.
 */
package com.alrotro.furiamemory.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import com.alrotro.furiamemory.PortSettings;
import org.junit.jupiter.api.Test;
import standin.NeoHostRun;

/** N3: opening the screen starts the maintenance daemon; its steps sweep without resetting; the automatic clean fires. */
class NeoMaintenanceTest {
    /**
     * Makes the last automatic clean look the given number of seconds old by writing
     * System.nanoTime() minus seconds times 1e9 into PortableCore's static lastAuto. For example,
     * 61 puts it just past a one-minute interval. getDeclaredField throws if PortableCore renames
     * the field.
     */
    private static void idleFor(long seconds) throws ReflectiveOperationException {
        Field lastAuto = PortableCore.class.getDeclaredField("lastAuto");
        lastAuto.setAccessible(true);
        lastAuto.setLong(null, System.nanoTime() - seconds * 1_000_000_000L);
    }

    @Test
    void screenStartsMaintenanceWhoseStepsRun() throws Exception {
        NeoHostRun.run(new String[0], "key key.furiamemory.settings", "tick 1");
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Furia Memory maintenance") && t.isDaemon()));

        String first = FuriaDedup.internResourceString(new String("minecraft:stone"));
        FuriaDedup.sweepNativeCaches();
        assertSame(first, FuriaDedup.internResourceString(new String("minecraft:stone")), "a sweep keeps live entries");
        // Two requests were made, the first and the repeat after the sweep, so a count of 2 shows
        // the sweep left the counter alone.
        assertEquals(2, FuriaDedup.resourceRequests(), "a sweep keeps the counters");

        PortSettings.automatic = true;
        PortSettings.cleanMinutes = 1;
        String variant = PortableCore.variant(new String("minecraft:block/stone#"));
        PortableCore.maintenance();
        assertEquals(1, PortableCore.retainedEntries(), "under a minute idle: no clean");
        idleFor(61);
        PortableCore.maintenance();
        assertEquals(0, PortableCore.retainedEntries(), "interval reached: pools replaced");
        assertTrue(PortableCore.cooldownLeft() > 0);

        // A zero interval and zero cooldown leave the one-percent heap rule as the only way to
        // trigger the next clean.
        PortSettings.cleanMinutes = 0;
        PortSettings.cleanPercent = 1;
        PortSettings.cooldown = 0;
        PortableCore.variant(variant);
        // About one fortieth of the maximum heap, capped below the largest array size, keeps used
        // heap well over one percent. It stays reachable until the last assertion, so it cannot be
        // collected before maintenance runs.
        byte[] ballast = new byte[(int) Math.min(Integer.MAX_VALUE - 8, Runtime.getRuntime().maxMemory() / 40)];
        // 301 seconds because, as the assertion message says, the heap share is only acted on
        // after five minutes idle.
        idleFor(301);
        PortableCore.maintenance();
        assertEquals(0, PortableCore.retainedEntries(), "heap share reached after 5 min: pools replaced");
        assertTrue(ballast.length > 0);
    }
}
