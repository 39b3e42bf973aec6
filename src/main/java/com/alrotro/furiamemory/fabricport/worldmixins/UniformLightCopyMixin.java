/*
 * At the head of method_12144 on class_2804, when field_12783 is 2048 bytes of one repeated
 * non-zero nibble, returns new class_2804(nibble) in place of the original result and counts the
 * event. A failure disables the hook for every later call and reports to PortGuard.
 */
package com.alrotro.furiamemory.fabricport.worldmixins;

import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;
import com.alrotro.furiamemory.portguard.PortGuard;

import net.minecraft.class_2804;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_2804", remap = false)
public abstract class UniformLightCopyMixin {
    @Shadow(remap = false) protected byte[] field_12783;
    @Unique private static volatile boolean furia$runtimeFailed;

    @Inject(method = "method_12144()Lnet/minecraft/class_2804;", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void furia$copy(CallbackInfoReturnable<class_2804> cir) {
        if (furia$runtimeFailed) return;
        try {
            // Exact class match, so subclasses always run the original method.
            if (!getClass().equals(class_2804.class) || !WorldMemory.lightEnabled()) return;
            int uniform = WorldMemory.uniform(this.field_12783);
            // Only values above 0 take over; -1 and 0 fall through to the original method.
            if (uniform > 0) { cir.setReturnValue(new class_2804(uniform)); WorldMemory.light(); }
        } catch (RuntimeException | LinkageError e) { furia$runtimeFailed = true; PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.worldmixins.UniformLightCopyMixin", e); }
    }
}
