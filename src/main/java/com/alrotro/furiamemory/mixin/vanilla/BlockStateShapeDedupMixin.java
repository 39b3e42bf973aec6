/*
 * After each BlockStateBase Cache is constructed, hands it to BlockStateShapeDeduplicator.compact.
 * The instanceof test succeeds when BlockStateCacheAccessMixin is applied to the same class;
 * otherwise nothing happens.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.BlockStateCacheAccess;
import com.alrotro.furiamemory.optimization.BlockStateShapeDeduplicator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase$Cache")
public abstract class BlockStateShapeDedupMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void furia$shareCachedShapes(CallbackInfo ci) {
        if (this instanceof BlockStateCacheAccess cache) {
            BlockStateShapeDeduplicator.compact(cache);
        }
    }
}
