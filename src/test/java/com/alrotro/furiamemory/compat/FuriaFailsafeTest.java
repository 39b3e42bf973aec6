package com.alrotro.furiamemory.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrotro.furiamemory.optimization.BlockStateCacheAccess;
import com.alrotro.furiamemory.optimization.BlockStateShapeDeduplicator;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

import standin.ForgeClient;
import standin.ForgeHost;
import standin.Screens;

/** F15: a helper that throws switches its module off; the report and the Modules tab say so. */
class FuriaFailsafeTest {
    /** A shape cache as BlockStateCacheAccessMixin exposes it. */
    private static final class Cache implements BlockStateCacheAccess {
        VoxelShape collision;
        VoxelShape[] occlusion;
        boolean[] faces;

        Cache(VoxelShape collision, boolean[] faces) {
            this.collision = collision;
            this.faces = faces;
        }

        @Override public VoxelShape furia$getCollisionShape() { return collision; }
        @Override public void furia$setCollisionShape(VoxelShape shape) { collision = shape; }
        @Override public VoxelShape[] furia$getOcclusionShapes() { return occlusion; }
        @Override public void furia$setOcclusionShapes(VoxelShape[] shapes) { occlusion = shapes; }
        @Override public boolean[] furia$getFaceSturdy() { return faces; }
        @Override public void furia$setFaceSturdy(boolean[] values) { faces = values; }
    }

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
        BlockStateShapeDeduplicator.compact(new Cache(null, new boolean[] {true}));
        assertTrue(console("furiamemory report").contains("World data: partially active"));

        // A shape without the VoxelShape access mixin is an unexpected implementation: the helper throws.
        BlockStateShapeDeduplicator.compact(new Cache(new ArrayVoxelShape(new BitSetDiscreteVoxelShape(1, 1, 1, 0, 0, 0, 1, 1, 1),
                DoubleArrayList.wrap(new double[] {0, 1}), DoubleArrayList.wrap(new double[] {0, 1}), DoubleArrayList.wrap(new double[] {0, 1})), null));
        assertTrue(FuriaFailsafe.isTripped(CompatPolicy.Feature.BLOCKSTATE_CACHE));
        assertTrue(FuriaFailsafe.reason(CompatPolicy.Feature.BLOCKSTATE_CACHE).startsWith("ClassCastException"));
        assertFalse(FuriaFailsafe.isTripped(CompatPolicy.Feature.VERTEX));
        assertTrue(console("furiamemory report").contains("World data: not observed / inactive"));

        ForgeClient.command("key key.furiamemory.settings");
        assertTrue(String.join("\n", Screens.lines(Minecraft.m_91087_().f_91080_)).contains("World data   paused safely"));
        ForgeHost.line("stop");
    }
}
