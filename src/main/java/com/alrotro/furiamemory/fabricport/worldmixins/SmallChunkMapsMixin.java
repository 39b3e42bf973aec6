/*
 * After each class_2791 constructor returns, and only when chunk optimizations are enabled, swaps
 * four Map fields for what SmallMemory.smallPrivate or SmallMemory.small returns. A failure
 * disables the hook for all later instances and reports to PortGuard.
 */
package com.alrotro.furiamemory.fabricport.worldmixins;

import com.alrotro.furiamemory.fabricport.worldmemory.SmallMemory;
import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_2791", remap = false)
public abstract class SmallChunkMapsMixin {
    @Shadow(remap = false) @Mutable @Final private Map field_34552;
    @Shadow(remap = false) @Mutable @Final private Map field_34553;
    @Shadow(remap = false) @Mutable @Final protected Map field_34542;
    @Shadow(remap = false) @Mutable @Final protected Map field_34543;
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * Running at RETURN means the constructor has already filled all four fields.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void furia$smallMaps(CallbackInfo ci) {
        if (furia$runtimeFailed) return;
        try {
            if (!WorldMemory.chunkEnabled()) return;
            this.field_34552 = SmallMemory.smallPrivate(field_34552);
            this.field_34553 = SmallMemory.smallPrivate(field_34553);
            this.field_34542 = SmallMemory.small(field_34542);
            this.field_34543 = SmallMemory.small(field_34543);
        } catch (RuntimeException | LinkageError e) { furia$runtimeFailed = true; PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.worldmixins.SmallChunkMapsMixin", e); }
    }
}
