/*
 * Exposes DiscreteVoxelShape's three final integer fields through DiscreteVoxelShapeAccess as x, y
 * and z sizes, read-only and without @Mutable. Because they sit on the base class, these getters
 * reach every subclass instance, including BitSetDiscreteVoxelShape, whose bounds
 * BitSetVoxelShapeAccessMixin exposes.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.DiscreteVoxelShapeAccess;

import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(DiscreteVoxelShape.class)
public abstract class DiscreteVoxelShapeAccessMixin implements DiscreteVoxelShapeAccess {
    @Shadow
    @Final
    protected int f_82781_;

    @Shadow
    @Final
    protected int f_82782_;

    @Shadow
    @Final
    protected int f_82783_;

    @Override
    public int furia$getXSize() {
        return this.f_82781_;
    }

    @Override
    public int furia$getYSize() {
        return this.f_82782_;
    }

    @Override
    public int furia$getZSize() {
        return this.f_82783_;
    }
}
