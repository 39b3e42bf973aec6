/*
 * Exposes ArrayVoxelShape's three coordinate-point lists through the ArrayVoxelShapeAccess
 * interface, so other code can read each list and swap it for another. @Mutable strips final from
 * the shadowed fields, which lets the setters assign them after construction.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.ArrayVoxelShapeAccess;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.world.phys.shapes.ArrayVoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ArrayVoxelShape.class)
public abstract class ArrayVoxelShapeAccessMixin implements ArrayVoxelShapeAccess {
    @Shadow
    @Final
    @Mutable
    private DoubleList f_82563_;

    @Shadow
    @Final
    @Mutable
    private DoubleList f_82564_;

    @Shadow
    @Final
    @Mutable
    private DoubleList f_82565_;

    @Override
    public DoubleList furia$getXPoints() {
        return this.f_82563_;
    }

    @Override
    public DoubleList furia$getYPoints() {
        return this.f_82564_;
    }

    @Override
    public DoubleList furia$getZPoints() {
        return this.f_82565_;
    }

    /**
     * Only the reference is replaced: the list is stored as passed, with no check on null or size.
     */
    @Override
    public void furia$setXPoints(DoubleList values) {
        this.f_82563_ = values;
    }

    @Override
    public void furia$setYPoints(DoubleList values) {
        this.f_82564_ = values;
    }

    @Override
    public void furia$setZPoints(DoubleList values) {
        this.f_82565_ = values;
    }
}
