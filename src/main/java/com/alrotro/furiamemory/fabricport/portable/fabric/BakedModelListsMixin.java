/*
 * When a class_1093 constructor returns, trims its list field and each list-valued entry of its
 * map field as module 8. Only lists of the exact ArrayList class are trimmed, through
 * PortableCore.trim. A runtime or linkage error sets the static flag, which disables this hook for
 * every later instance, and is reported through PortGuard.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_1093", remap = false)
public abstract class BakedModelListsMixin {
    @Shadow(remap = false) @Final private List field_5411;
    @Shadow(remap = false) @Final private Map field_5414;
    @Unique private static volatile boolean furia$runtimeFailed;
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void furia$trim(CallbackInfo info) {
        if (furia$runtimeFailed) return;
        // Both calls share module 8, so an error recorded by PortableCore for the list also skips
        // the map.
        try { PortableCore.trim(8, field_5411); PortableCore.trimValues(8, field_5414); }
        catch (RuntimeException | LinkageError error) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.BakedModelListsMixin", error);
        }
    }
}
