/*
 * After each ItemOverride constructor finishes, passes its predicates list to PortableCore.trim
 * with the argument 12. A failure is reported to PortGuard and sets a shared static flag, so every
 * later construction skips the hook.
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

@Mixin(targets = "net.minecraft.client.renderer.block.model.ItemOverride", remap = false)
public abstract class ItemOverrideListsMixin {
    @Shadow(remap = false) @Final private List predicates;
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * The injection sits at RETURN, after the constructor has assigned predicates. With require =
     * 0, a constructor that does not match leaves the class unchanged.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo callback) {
        if (furia$runtimeFailed) return;
        try {
            PortableCore.trim(12, this.predicates);
        } catch (RuntimeException | LinkageError t) {
            // Once the flag is set it is never cleared, so trimming stays off for the rest of the
            // run.
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.ItemOverrideListsMixin", t);
        }
    }
}
