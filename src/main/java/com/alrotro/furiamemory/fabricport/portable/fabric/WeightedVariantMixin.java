/*
 * Once the class_807 constructor that takes a List returns, the shadowed list field is handed to
 * PortableCore.trim with the argument 11. The static volatile flag makes the first runtime
 * exception or linkage error permanent for the run, so later constructions skip the call, and the
 * error goes to PortGuard.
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

@Mixin(targets = "net.minecraft.class_807", remap = false)
public abstract class WeightedVariantMixin {
    @Shadow(remap = false)
    @Final
    private List field_4294;

    @Unique
    private static volatile boolean furia$runtimeFailed;

    /**
     * require = 0 keeps the mixin from failing when no constructor matches this descriptor.
     */
    @Inject(method = "<init>(Ljava/util/List;)V", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo ci) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            PortableCore.trim(11, this.field_4294);
        } catch (RuntimeException | LinkageError throwable) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.WeightedVariantMixin", throwable);
        }
    }
}
