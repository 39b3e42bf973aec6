/*
 * Declares getters and setters for the X, Y and Z point lists of a voxel shape, as DoubleList
 * values, on top of VoxelShapeAccess.
 */
package com.alrotro.furiamemory.optimization;

import it.unimi.dsi.fastutil.doubles.DoubleList;

public interface ArrayVoxelShapeAccess extends VoxelShapeAccess {
    DoubleList furia$getXPoints();

    DoubleList furia$getYPoints();

    DoubleList furia$getZPoints();

    void furia$setXPoints(DoubleList xPoints);

    void furia$setYPoints(DoubleList yPoints);

    void furia$setZPoints(DoubleList zPoints);
}
