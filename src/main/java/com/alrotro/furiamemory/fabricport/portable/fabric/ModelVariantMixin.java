/*
 * Before the class_1091 constructor that takes a class_2960 and a String runs, passes the String
 * through PortableCore.variant. Equal strings then share one pooled instance when module 13 is
 * enabled and the length limit allows. The first runtime or linkage error makes the hook return
 * its input unchanged from then on and is reported through PortGuard.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.class_1091", remap = false)
public abstract class ModelVariantMixin {
    @Unique private static volatile boolean furia$runtimeFailed;
    @ModifyVariable(method = "<init>(Lnet/minecraft/class_2960;Ljava/lang/String;)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0, remap = false)
    private String furia$variant(String input) {
        if (furia$runtimeFailed) return input;
        // PortableCore.variant already returns the input when disabled or failed, so this catch
        // only covers errors raised outside it.
        try { return PortableCore.variant(input); }
        catch (RuntimeException | LinkageError error) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.ModelVariantMixin", error);
            return input;
        }
    }
}
