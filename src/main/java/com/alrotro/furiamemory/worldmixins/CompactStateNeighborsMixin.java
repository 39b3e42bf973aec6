/*
 * After StateHolder.populateNeighbours returns, replaces the shadowed neighbours table with
 * whatever WorldMemory.compact returns for it, but only while WorldMemory.stateEnabled holds. A
 * runtime exception or linkage error is passed to PortGuard and sets a static flag that skips the
 * hook for every later state holder.
 */
package com.alrotro.furiamemory.worldmixins;

import com.alrotro.furiamemory.portguard.PortGuard;
import com.alrotro.furiamemory.worldmemory.WorldMemory;
import com.google.common.collect.Table;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.block.state.StateHolder", remap = false)
public abstract class CompactStateNeighborsMixin {

    @Shadow(remap = false)
    private Table neighbours;

    @Unique
    private static volatile boolean furia$runtimeFailed;

    /**
     * With require = 0, Mixin does not fail when no method matches this descriptor; the hook just
     * never runs.
     */
    @Inject(method = "populateNeighbours(Ljava/util/Map;)V", at = @At("RETURN"), require = 0, remap = false)
    private void furia$compact(CallbackInfo ci) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            if (!WorldMemory.stateEnabled()) {
                return;
            }
            neighbours = WorldMemory.compact(this.neighbours);
        } catch (RuntimeException | LinkageError error) {
            // The flag is set before reporting, so it stays set even if the report itself throws.
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.worldmixins.CompactStateNeighborsMixin", error);
        }
    }
}
