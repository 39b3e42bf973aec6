/*
 * Gets and sets a VoxelShape's DiscreteVoxelShape and its array of face shapes, which may be null.
 */
package com.alrotro.furiamemory.optimization;

import javax.annotation.Nullable;

import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface VoxelShapeAccess {
	DiscreteVoxelShape furia$getShape();
	void furia$setShape(DiscreteVoxelShape shape);
	@Nullable VoxelShape[] furia$getFaces();
	void furia$setFaces(@Nullable VoxelShape[] faces);
}
