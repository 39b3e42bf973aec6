/*
 * Drives one client join and leave through ForgeHost and ForgeClient. It checks that the BlockPos
 * pool outlives the client logout while the built-in server still runs and is released once
 * leaving completes. It also checks that WorldCycle and ChunkActivity report the change.
 */
package com.alrotro.furiamemory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import com.alrotro.furiamemory.optimization.FuriaDedup;

import net.minecraft.core.BlockPos;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import standin.ForgeClient;
import standin.ForgeHost;

/** F7: a singleplayer world's login/logout and its server's start/stop move WorldCycle and ChunkActivity. */
class ClientWorldCycleTest {

    @Test
    void blockPosPoolIsReleasedOnlyOnceBothSidesAreClosed() throws Exception {
        ForgeHost.start("client");
        ForgeClient.command("join");
        long[] joined = ChunkActivity.snapshot();
        // Two equal positions interned in a row come back as the same instance, which shows the
        // pool is live before leaving.
        BlockPos pooled = FuriaDedup.internBlockPos(new BlockPos(1, 2, 3));
        assertSame(pooled, FuriaDedup.internBlockPos(new BlockPos(1, 2, 3)));

        // Runs after ClientWorldEvents.logout: the client is closed, the built-in server still runs.
        AtomicBoolean keptWhileServerRuns = new AtomicBoolean();
        // The check runs inside the LoggingOut event and stores its result, because that is the
        // only point where the in-between state can be observed.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) ->
                keptWhileServerRuns.set(FuriaDedup.internBlockPos(new BlockPos(1, 2, 3)) == pooled));
        ForgeClient.command("leave");

        assertTrue(keptWhileServerRuns.get());
        // After leaving, a fresh equal position is no longer the pooled instance, so the pool has
        // been dropped.
        assertNotSame(pooled, FuriaDedup.internBlockPos(new BlockPos(1, 2, 3)));
        assertTrue(WorldCycle.betweenWorlds());
        // The array taken at join still holds its old values after leave, so snapshot hands out a
        // separate array rather than a live view.
        assertArrayEquals(new long[]{25, 0, 25, 0}, joined);
        assertArrayEquals(new long[]{25, 25, 25, 25}, ChunkActivity.snapshot());
    }
}
