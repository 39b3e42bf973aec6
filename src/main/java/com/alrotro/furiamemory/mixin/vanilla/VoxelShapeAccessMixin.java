/*
 * Exposes VoxelShape's discrete shape and its faces array through VoxelShapeAccess, with a getter
 * and setter for each; @Mutable makes the final shape field assignable.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.VoxelShapeAccess;

import javax.annotation.Nullable;

import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(VoxelShape.class)
public abstract class VoxelShapeAccessMixin implements VoxelShapeAccess {
    @Shadow @Final @Mutable protected DiscreteVoxelShape f_83211_;
    @Shadow @Nullable private VoxelShape[] f_83212_;

    @Override public DiscreteVoxelShape furia$getShape() { return this.f_83211_; }
    @Override public void furia$setShape(DiscreteVoxelShape value) { this.f_83211_ = value; }
    @Override public VoxelShape[] furia$getFaces() { return this.f_83212_; }
    /**
     * Accepts null, and the array is stored by reference, so later edits to it by the caller are
     * seen by the shape.
     */
    @Override public void furia$setFaces(@Nullable VoxelShape[] value) { this.f_83212_ = value; }
}
