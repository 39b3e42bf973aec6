/*
 * Exposes a voxel shape's BitSet storage and its minimum and maximum X, Y and Z bounds as int
 * getters.
 */
package com.alrotro.furiamemory.optimization;

import java.util.BitSet;

public interface BitSetVoxelShapeAccess extends DiscreteVoxelShapeAccess {
    BitSet furia$getStorage();

    int furia$getXMin();

    int furia$getYMin();

    int furia$getZMin();

    int furia$getXMax();

    int furia$getYMax();

    int furia$getZMax();
}
