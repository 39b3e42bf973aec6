/*
 * After a class_2960 instance is constructed, each of its two shadowed string fields is replaced
 * with what PortableCore.resource returns for it. @Mutable is what allows these final fields to be
 * assigned. A runtime exception or linkage error sets a static flag that switches the hook off for
 * the rest of the run, and the error is passed to PortGuard.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_2960", remap = false)
public abstract class ResourceMixin {
    @Shadow(remap = false)
    @Final
    @Mutable
    private String field_13353;

    @Shadow(remap = false)
    @Final
    @Mutable
    private String field_13355;

    @Unique
    private static volatile boolean furia$runtimeFailed;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void furia$dedup(CallbackInfo ci) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            // The first field is written before the second call runs, so a failure on the second
            // field leaves the first one already replaced.
            this.field_13353 = PortableCore.resource(this.field_13353);
            this.field_13355 = PortableCore.resource(this.field_13355);
        } catch (RuntimeException | LinkageError throwable) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.ResourceMixin", throwable);
        }
    }
}
