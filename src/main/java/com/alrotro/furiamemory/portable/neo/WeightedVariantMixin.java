/*
 * After each MultiVariant constructor that takes a List finishes, passes its variants list to
 * PortableCore.trim with the argument 11. A RuntimeException or LinkageError is reported to
 * PortGuard and latches a static flag that disables the hook for every later instance.
 */
package com.alrotro.furiamemory.portable.neo;

import com.alrotro.furiamemory.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.renderer.block.model.MultiVariant", remap = false)
public abstract class WeightedVariantMixin {
    @Shadow(remap = false) @Final private List variants;
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * Only the single-List constructor is targeted. At RETURN, variants is already assigned, and
     * with require = 0 a missing signature is tolerated.
     */
    @Inject(method = "<init>(Ljava/util/List;)V", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo callback) {
        if (furia$runtimeFailed) return;
        try {
            PortableCore.trim(11, this.variants);
        } catch (RuntimeException | LinkageError t) {
            furia$runtimeFailed = true;
            // The flag is never cleared, so trimming stays off for the rest of the run.
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.WeightedVariantMixin", t);
        }
    }
}
