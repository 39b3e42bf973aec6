/*
 * Short-circuits DataLayer.copy for instances of exactly DataLayer when WorldMemory.uniform
 * returns a positive value for the data bytes. In that case it returns new DataLayer(fill) instead
 * of the original copy and then calls WorldMemory.light. Subclasses, disabled light handling and
 * results of zero or less run the original copy.
 */
package com.alrotro.furiamemory.worldmixins;

import com.alrotro.furiamemory.portguard.PortGuard;
import com.alrotro.furiamemory.worldmemory.WorldMemory;

import net.minecraft.world.level.chunk.DataLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.level.chunk.DataLayer", remap = false)
public abstract class UniformLightCopyMixin {

    @Shadow(remap = false)
    protected byte[] data;

    @Unique
    private static volatile boolean furia$runtimeFailed;

    @Inject(method = "copy()Lnet/minecraft/world/level/chunk/DataLayer;", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void furia$copy(CallbackInfoReturnable<DataLayer> cir) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            // The exact-class check keeps subclasses out, since they would otherwise get back a
            // plain DataLayer instead of their own type.
            if (!getClass().equals(DataLayer.class) || !WorldMemory.lightEnabled()) {
                return;
            }
            int fill = WorldMemory.uniform(this.data);
            // A fill of 0 or below falls through, so the original copy runs on the data array.
            if (fill <= 0) {
                return;
            }
            cir.setReturnValue(new DataLayer(fill));
            // light is reached only after a replacement has been chosen, so it runs once per
            // short-circuited copy.
            WorldMemory.light();
        } catch (RuntimeException | LinkageError error) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.worldmixins.UniformLightCopyMixin", error);
        }
    }
}
