/*
 * At the end of the class_3499$class_5162 constructor that takes a List, the shadowed list field
 * is passed to PortableCore.trim with the argument 5. The full descriptor ties the hook to that
 * one constructor. A runtime exception or linkage error sets the shared static flag, so every
 * later instance skips the call, and the error is reported to PortGuard.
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

@Mixin(targets = "net.minecraft.class_3499$class_5162", remap = false)
public abstract class StructurePaletteMixin {
    @Shadow(remap = false)
    @Final
    private List field_23913;

    @Unique
    private static volatile boolean furia$runtimeFailed;

    @Inject(method = "<init>(Ljava/util/List;)V", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo ci) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            PortableCore.trim(5, this.field_23913);
        } catch (RuntimeException | LinkageError throwable) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.StructurePaletteMixin", throwable);
        }
    }
}
