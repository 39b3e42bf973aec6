/*
 * Sends the variant string given to the ModelResourceLocation(ResourceLocation, String)
 * constructor through PortableCore.variant before the constructor body uses it. After the first
 * failure, a static flag makes every later call pass the string through unchanged.
 */
package com.alrotro.furiamemory.portable.neo;

import com.alrotro.furiamemory.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.client.resources.model.ModelResourceLocation", remap = false)
public abstract class ModelVariantMixin {
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * HEAD with argsOnly and ordinal 0 selects the first String parameter, and the returned value
     * replaces that argument.
     */
    @ModifyVariable(method = "<init>(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/String;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0, remap = false)
    private String furia$variant(String variant) {
        if (furia$runtimeFailed) return variant;
        try {
            return PortableCore.variant(variant);
        } catch (RuntimeException | LinkageError t) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.ModelVariantMixin", t);
            // Returning the original string lets construction finish even on the call that failed.
            return variant;
        }
    }
}
