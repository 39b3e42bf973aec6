/*
 * Opens the nested Cache class of BlockStateBase, targeted by its binary name string, so other
 * code can read and replace three cached fields. These are a collision shape, an array of shapes
 * that the getters call occlusion shapes, and a boolean array that the getters call face-sturdy
 * flags. @Mutable removes final so the setters can run after the constructor.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.BlockStateCacheAccess;

import javax.annotation.Nullable;

import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase$Cache")
public abstract class BlockStateCacheAccessMixin implements BlockStateCacheAccess {
    @Shadow
    @Final
    @Mutable
    protected VoxelShape f_60842_;

    @Shadow
    @Final
    @Mutable
    @Nullable
    VoxelShape[] f_60849_;

    @Shadow
    @Final
    @Mutable
    private boolean[] f_60850_;

    @Override
    public VoxelShape furia$getCollisionShape() {
        return this.f_60842_;
    }

    @Override
    public void furia$setCollisionShape(VoxelShape shape) {
        this.f_60842_ = shape;
    }

    @Override
    public VoxelShape[] furia$getOcclusionShapes() {
        return this.f_60849_;
    }

    /**
     * Null is accepted here, matching the field's nullable marking.
     */
    @Override
    public void furia$setOcclusionShapes(@Nullable VoxelShape[] shapes) {
        this.f_60849_ = shapes;
    }

    @Override
    public boolean[] furia$getFaceSturdy() {
        return this.f_60850_;
    }

    @Override
    public void furia$setFaceSturdy(boolean[] values) {
        this.f_60850_ = values;
    }
}
