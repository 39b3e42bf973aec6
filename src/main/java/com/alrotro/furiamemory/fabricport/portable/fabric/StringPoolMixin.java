/*
 * Catches the object returned by the static factory method_23256 on class_2519 and passes it, with
 * the input string, to PortableCore.tag. If tag returns a different object, the caller receives
 * that object instead, which cancellable = true permits. A runtime exception or linkage error
 * disables the hook through a static flag and is reported to PortGuard.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_2519", remap = false)
public abstract class StringPoolMixin {
    @Unique
    private static volatile boolean furia$runtimeFailed;

    @Inject(method = "method_23256(Ljava/lang/String;)Lnet/minecraft/class_2519;", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void furia$dedup(String value, CallbackInfoReturnable<Object> cir) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            Object original = cir.getReturnValue();
            Object pooled = PortableCore.tag(value, original);
            // This is an identity comparison, so the callback is changed only when tag returns a
            // distinct object.
            if (original != pooled) {
                cir.setReturnValue(pooled);
            }
        } catch (RuntimeException | LinkageError throwable) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.StringPoolMixin", throwable);
        }
    }
}
