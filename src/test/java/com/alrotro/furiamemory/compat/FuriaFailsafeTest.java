/*
 * Starts a client host and runs BlockStateShapeDeduplicator.compact on shape caches built with the
 * access mixin merged in. A cache with no collision shape compacts normally, and the report shows
 * world data as partially active. A cache holding an ArrayVoxelShape makes the helper throw a
 * ClassCastException, and FuriaFailsafe trips only the block-state cache feature. The report and
 * the settings screen's Modules tab then both show that module as off.
 */
package com.alrotro.furiamemory.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrotro.furiamemory.optimization.BlockStateCacheAccess;
import com.alrotro.furiamemory.optimization.BlockStateShapeDeduplicator;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

import standin.ForgeClient;
import standin.ForgeHost;
import standin.Screens;

/** F15: a helper that throws switches its module off; the report and the Modules tab say so. */
class FuriaFailsafeTest {
    /** The stand-in shape cache with BlockStateCacheAccessMixin merged, as Mixin applies it. */
    private static BlockStateCacheAccess cache(VoxelShape collision, boolean[] faces) throws Exception {
        // The nested class's binary name uses $ before Cache.
        String name = BlockBehaviour.BlockStateBase.class.getName() + "$Cache";
        // The loader defines only the class with this name, so it is loaded anew with the mixin's
        // interface merged in.
        Class<?> type = new ThrowawayLoader(name::equals, ThrowawayLoader.ducks("BlockStateCacheAccessMixin")).loadClass(name);
        // Arguments are the collision shape, a null shape array and the face flags.
        return (BlockStateCacheAccess) type.getConstructor(VoxelShape.class, VoxelShape[].class, boolean[].class).newInstance(collision, null, faces);
    }

    /**
     * Captures what one console line prints and restores System.out in finally, even when the line
     * throws.
     */
    private static String console(String line) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            ForgeHost.line(line);
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void aThrowingShapeHelperSwitchesItsModuleOff() throws Exception {
        ForgeHost.start("client");
        // A null collision shape with one face flag compacts without error, leaving the module
        // running.
        BlockStateShapeDeduplicator.compact(cache(null, new boolean[] {true}));
        assertTrue(console("furiamemory report").contains("World data: partially active"));

        // A shape without the VoxelShape access mixin is an unexpected implementation: the helper throws.
        BlockStateShapeDeduplicator.compact(cache(new ArrayVoxelShape(new BitSetDiscreteVoxelShape(1, 1, 1, 0, 0, 0, 1, 1, 1),
                DoubleArrayList.wrap(new double[] {0, 1}), DoubleArrayList.wrap(new double[] {0, 1}), DoubleArrayList.wrap(new double[] {0, 1})), null));
        // Only the block-state cache feature trips; the VERTEX check shows other features are
        // untouched.
        assertTrue(FuriaFailsafe.isTripped(CompatPolicy.Feature.BLOCKSTATE_CACHE));
        assertTrue(FuriaFailsafe.reason(CompatPolicy.Feature.BLOCKSTATE_CACHE).startsWith("ClassCastException"));
        assertFalse(FuriaFailsafe.isTripped(CompatPolicy.Feature.VERTEX));
        assertTrue(console("furiamemory report").contains("World data: not observed / inactive"));

        ForgeClient.command("key key.furiamemory.settings");
        assertTrue(String.join("\n", Screens.lines(Minecraft.m_91087_().f_91080_)).contains("World data   paused safely"));
        ForgeHost.line("stop");
    }
}
