/*
 * Adds accessors for a sub-shape's parent DiscreteVoxelShape and its start and end coordinates on
 * each axis.
 */
package com.alrotro.furiamemory.optimization;

import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

public interface SubShapeAccess extends DiscreteVoxelShapeAccess {
	DiscreteVoxelShape furia$getParent();
	int furia$getStartX();
	int furia$getStartY();
	int furia$getStartZ();
	int furia$getEndX();
	int furia$getEndY();
	int furia$getEndZ();
}
