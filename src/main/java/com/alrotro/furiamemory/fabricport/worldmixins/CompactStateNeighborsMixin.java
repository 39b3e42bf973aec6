/*
 * After the targeted class_2688 method taking a Map returns, replaces the Table in field_24741
 * with WorldMemory.compact's result when state compaction is enabled. The first failure sets a
 * flag that switches the hook off for every later instance and reports to PortGuard.
 */
package com.alrotro.furiamemory.fabricport.worldmixins;

import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;
import com.alrotro.furiamemory.portguard.PortGuard;
import com.google.common.collect.Table;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_2688", remap = false)
public abstract class CompactStateNeighborsMixin {
    @Shadow(remap = false) private Table field_24741;
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * require = 0 lets the mixin apply even when this method is not found.
     */
    @Inject(method = "method_28496(Ljava/util/Map;)V", at = @At("RETURN"), require = 0, remap = false)
    private void furia$compact(CallbackInfo ci) {
        if (furia$runtimeFailed) return;
        try { if (WorldMemory.stateEnabled()) this.field_24741 = WorldMemory.compact(field_24741); }
        catch (RuntimeException | LinkageError e) { furia$runtimeFailed = true; PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.worldmixins.CompactStateNeighborsMixin", e); }
    }
}
