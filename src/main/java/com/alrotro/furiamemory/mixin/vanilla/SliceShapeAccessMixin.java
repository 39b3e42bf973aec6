/*
 * Exposes the wrapped VoxelShape and the axis of a SliceShape through SliceShapeAccess, with a
 * setter that replaces the wrapped shape; @Mutable lets that final field be reassigned.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.SliceShapeAccess;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.SliceShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(SliceShape.class)
public abstract class SliceShapeAccessMixin implements SliceShapeAccess {
    @Shadow @Final @Mutable private VoxelShape f_83168_;
    @Shadow @Final private Direction.Axis f_83169_;

    @Override
    public VoxelShape furia$getDelegate() {
        return this.f_83168_;
    }

    @Override
    public void furia$setDelegate(VoxelShape value) {
        // Stores the given shape as is; no null or axis check is made here.
        this.f_83168_ = value;
    }

    @Override
    public Direction.Axis furia$getAxis() {
        return this.f_83169_;
    }
}
