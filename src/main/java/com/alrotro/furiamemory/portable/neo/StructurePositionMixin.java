/*
 * Replaces the BlockPos argument of the StructureBlockInfo constructor with the value returned by
 * PortableCore.position before the constructor stores it. Null positions and BlockPos subclasses
 * pass through untouched, and after the first failure a static flag passes every later position
 * through unchanged.
 */
package com.alrotro.furiamemory.portable.neo;

import com.alrotro.furiamemory.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate$StructureBlockInfo", remap = false)
public abstract class StructurePositionMixin {
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * HEAD with argsOnly and ordinal 0 selects the first BlockPos parameter, and the returned
     * value replaces it.
     */
    @ModifyVariable(method = "<init>(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0, remap = false)
    private BlockPos furia$position(BlockPos position) {
        if (furia$runtimeFailed) return position;
        try {
            // The exact-class test excludes subclasses. If the result is not a BlockPos, the cast
            // throws ClassCastException, which the catch treats as a failure.
            return position == null || position.getClass() != BlockPos.class ? position : (BlockPos) PortableCore.position(position);
        } catch (RuntimeException | LinkageError t) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.StructurePositionMixin", t);
            // Returning the original position lets this construction finish even though the hook
            // is now off.
            return position;
        }
    }
}
