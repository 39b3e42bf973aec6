/*
 * Runs after a class_816 constructor returns and passes its shadowed list field to
 * PortableCore.trim with the argument 10. A failure in that call sets a shared static flag, which
 * makes the hook skip every later instance, and the error is reported to PortGuard.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_816", remap = false)
public abstract class MultipartListsMixin {
    @Shadow(remap = false)
    @Final
    private List field_4330;

    @Unique
    private static volatile boolean furia$runtimeFailed;

    /**
     * require = 0 lets the mixin apply even when no matching constructor is found, and remap =
     * false keeps the given names exactly as written.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo ci) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            PortableCore.trim(10, this.field_4330);
        } catch (RuntimeException | LinkageError throwable) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.MultipartListsMixin", throwable);
        }
    }
}
