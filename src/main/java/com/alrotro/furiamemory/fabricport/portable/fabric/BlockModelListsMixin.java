/*
 * When a class_793 constructor returns, trims both of its list fields as module 9 through
 * PortableCore.trim, which only touches lists of the exact ArrayList class. The first runtime or
 * linkage error sets the static flag, which stops the hook for all later instances, and is
 * reported through PortGuard.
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

@Mixin(targets = "net.minecraft.class_793", remap = false)
public abstract class BlockModelListsMixin {
    @Shadow(remap = false) @Final private List field_4245;
    @Shadow(remap = false) @Final private List field_4255;
    @Unique private static volatile boolean furia$runtimeFailed;
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void furia$trim(CallbackInfo info) {
        if (furia$runtimeFailed) return;
        // PortableCore.trim handles its own errors by tripping module 9, so this catch only sees
        // errors raised outside it.
        try { PortableCore.trim(9, field_4245); PortableCore.trim(9, field_4255); }
        catch (RuntimeException | LinkageError error) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.BlockModelListsMixin", error);
        }
    }
}
