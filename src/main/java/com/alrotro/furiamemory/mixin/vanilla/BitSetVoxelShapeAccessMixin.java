/*
 * Exposes the bit storage and six integer bounds of BitSetDiscreteVoxelShape through
 * BitSetVoxelShapeAccess, with getters only. The BitSet getter returns the live field, so the
 * object handed out is the shape's own storage, and any change made through it reaches the shape.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.BitSetVoxelShapeAccess;

import java.util.BitSet;

import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(BitSetDiscreteVoxelShape.class)
public abstract class BitSetVoxelShapeAccessMixin implements BitSetVoxelShapeAccess {
    @Shadow
    @Final
    private BitSet f_82580_;

    /**
     * The getters below pair these six ints as a minimum and a maximum per axis, in x, y, z order.
     */
    @Shadow
    private int f_82581_;

    @Shadow
    private int f_82582_;

    @Shadow
    private int f_82583_;

    @Shadow
    private int f_82584_;

    @Shadow
    private int f_82585_;

    @Shadow
    private int f_82586_;

    @Override
    public BitSet furia$getStorage() {
        return this.f_82580_;
    }

    @Override
    public int furia$getXMin() {
        return this.f_82581_;
    }

    @Override
    public int furia$getYMin() {
        return this.f_82582_;
    }

    @Override
    public int furia$getZMin() {
        return this.f_82583_;
    }

    @Override
    public int furia$getXMax() {
        return this.f_82584_;
    }

    @Override
    public int furia$getYMax() {
        return this.f_82585_;
    }

    @Override
    public int furia$getZMax() {
        return this.f_82586_;
    }
}
