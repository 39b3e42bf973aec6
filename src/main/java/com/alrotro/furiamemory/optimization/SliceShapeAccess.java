/*
 * Accessor for a shape's axis and its delegate VoxelShape, which can also be replaced, on top of
 * VoxelShapeAccess.
 */
package com.alrotro.furiamemory.optimization;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

/// SliceShape fields
public interface SliceShapeAccess extends VoxelShapeAccess {

    VoxelShape furia$getDelegate();

    void furia$setDelegate(VoxelShape delegate);

    Direction.Axis furia$getAxis();
}
