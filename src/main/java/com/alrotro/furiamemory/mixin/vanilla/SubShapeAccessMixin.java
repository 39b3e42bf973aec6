/*
 * Gives read-only access to a SubShape's parent DiscreteVoxelShape and its six int bounds through
 * SubShapeAccess. The first three ints are returned by the start getters and the last three by the
 * end getters, each in X, Y, Z order. No setters exist, so the fields keep their final values.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.SubShapeAccess;

import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.SubShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(SubShape.class)
public abstract class SubShapeAccessMixin implements SubShapeAccess {
    /**
     * Returned as the same reference, so callers see the shared parent rather than a copy.
     */
    @Shadow @Final private DiscreteVoxelShape f_83182_;
    @Shadow @Final private int f_83183_;
    @Shadow @Final private int f_83184_;
    @Shadow @Final private int f_83185_;
    @Shadow @Final private int f_83186_;
    @Shadow @Final private int f_83187_;
    @Shadow @Final private int f_83188_;

    @Override public DiscreteVoxelShape furia$getParent() { return this.f_83182_; }
    @Override public int furia$getStartX() { return this.f_83183_; }
    @Override public int furia$getStartY() { return this.f_83184_; }
    @Override public int furia$getStartZ() { return this.f_83185_; }
    @Override public int furia$getEndX() { return this.f_83186_; }
    @Override public int furia$getEndY() { return this.f_83187_; }
    @Override public int furia$getEndZ() { return this.f_83188_; }
}
