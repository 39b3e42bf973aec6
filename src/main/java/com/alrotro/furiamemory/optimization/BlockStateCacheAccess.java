/*
 * Declares getter and setter pairs for a cached collision shape, an array of occlusion shapes and
 * a boolean array of face-sturdy flags.
 */
package com.alrotro.furiamemory.optimization;

import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockStateCacheAccess {
    VoxelShape furia$getCollisionShape();

    void furia$setCollisionShape(VoxelShape collisionShape);

    VoxelShape[] furia$getOcclusionShapes();

    void furia$setOcclusionShapes(VoxelShape[] occlusionShapes);

    boolean[] furia$getFaceSturdy();

    void furia$setFaceSturdy(boolean[] faceSturdy);
}
