/*
 * Runs after each return of method_15183 on class_3499, not at construction, and passes each of
 * its two shadowed list fields to PortableCore.trim with the argument 7. A runtime exception or
 * linkage error sets a static flag that skips every later call, and the error goes to PortGuard.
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

@Mixin(targets = "net.minecraft.class_3499", remap = false)
public abstract class StructureMetadataMixin {
    @Shadow(remap = false)
    @Final
    private List field_15586;

    @Shadow(remap = false)
    @Final
    private List field_15589;

    @Unique
    private static volatile boolean furia$runtimeFailed;

    @Inject(method = "method_15183", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo ci) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            // If this first trim throws, the second list is not trimmed, either now or on any
            // later call, because the flag stays set.
            PortableCore.trim(7, this.field_15586);
            PortableCore.trim(7, this.field_15589);
        } catch (RuntimeException | LinkageError throwable) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.StructureMetadataMixin", throwable);
        }
    }
}
