/*
 * Declares furia$-prefixed getters for an X, Y and Z size as ints.
 */
package com.alrotro.furiamemory.optimization;

public interface DiscreteVoxelShapeAccess { int furia$getXSize(); int furia$getYSize(); int furia$getZSize(); }
