/*
 * Checks three rules the port depends on. VersionRouter maps a whole version to a variant name and
 * rejects suffixes and look-alike numbers. Cleanup's manual cooldown and its automatic schedule
 * share one last-clean time. The mixin guards refuse targets whose class bytes do not have the
 * expected shape.
 */
package com.alrotro.furiamemory.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.alrotro.furiamemory.port.world.WorldGuard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ClassBytesService;

/** The rules the 26.x jobs rest on. */
class PortRulesTest {
    /**
     * One minute in nanoseconds, the System.nanoTime scale that Cleanup.run and tick take.
     */
    private static final long MINUTE = 60_000_000_000L;
    private static final String CLEANED = "Cache cleanup only (no GC).";
    @TempDir
    static Path config;

    @Test
    void versionRouterMatchesTheWholeVersion() {
        assertEquals("V261", VersionRouter.variant("26.1"));
        assertEquals("V262", VersionRouter.variant("26.2.1"));
        assertEquals("V263", VersionRouter.variant("26.3.10"));
        // 26.10 must not match as 26.1, and a pre-release suffix is rejected rather than trimmed.
        for (String other : new String[]{"26.1-pre1", "26.10"})
            assertThrows(IllegalArgumentException.class, () -> VersionRouter.variant(other), other);
    }

    /** One clock for both, as both share Cleanup's last clean. */
    @Test
    void theCooldownRefusesAndAutomaticCleanupChecksTheHeapAtMostEveryFiveMinutes() {
        Cleanup.start(config);
        // Automatic cleanup off and a cooldown of 60 seconds.
        Cleanup.applySettings(false, 0, 0, 60);
        long now = System.nanoTime();
        assertEquals(CLEANED, Cleanup.run(now, false));
        // 59.5 seconds later half a second remains and is shown as 1 s, so the remaining time is
        // rounded up.
        assertEquals("Cleanup cooldown active; wait 1 s.", Cleanup.run(now + 59 * 1_000_000_000L + 500_000_000L, false));
        assertEquals(CLEANED, Cleanup.run(now + MINUTE, false));
        // Turns automatic cleanup on. The second value is compared with the heap figure given to
        // tick: 99 cleans and 49 does not.
        Cleanup.applySettings(true, 50, 0, 0);
        now = System.nanoTime();
        // Trace of the five-minute rule: 4 minutes gives nothing, 5 minutes cleans at 99, 9
        // minutes is under five minutes after that clean, 10 minutes stays under 50 at 49, and 15
        // minutes cleans again.
        assertEquals("", Cleanup.tick(now + 4 * MINUTE, 99));
        assertEquals(CLEANED, Cleanup.tick(now + 5 * MINUTE, 99));
        assertEquals("", Cleanup.tick(now + 9 * MINUTE, 99));
        assertEquals("", Cleanup.tick(now + 10 * MINUTE, 49));
        assertEquals(CLEANED, Cleanup.tick(now + 15 * MINUTE, 99));
    }

    @Test
    void guardsRefuseATargetOfTheWrongShape() throws Exception {
        // Installs the class-bytes source that the guards read target shapes from.
        ClassBytesService.install();
        String nbtMap = "com.alrotro.furiamemory.port.mixin.NbtMapMixin";
        assertTrue(new Guard().shouldApplyMixin("net.minecraft.nbt.CompoundTag", nbtMap));
        // The NBT map mixin is refused on ListTag, an unknown mixin name is refused, and the chunk
        // capacity marker is refused for these LevelChunk bytes.
        assertFalse(new Guard().shouldApplyMixin("net.minecraft.nbt.ListTag", nbtMap));
        assertFalse(new Guard().shouldApplyMixin("net.minecraft.nbt.ListTag", "com.alrotro.furiamemory.port.mixin.UnknownMixin"));
        assertFalse(new WorldGuard().shouldApplyMixin("net.minecraft.world.level.chunk.LevelChunk", "com.alrotro.furiamemory.port.worldmixins.ChunkCapacityMarker"));
    }
}
