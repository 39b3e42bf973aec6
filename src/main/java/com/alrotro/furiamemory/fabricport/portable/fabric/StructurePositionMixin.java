/*
 * At the head of the class_3499$class_3501 constructor, the first class_2338 argument is replaced
 * with what PortableCore.position returns for it. On a runtime exception or linkage error the
 * original argument is kept, a static flag disables the hook from then on, and the error is
 * reported to PortGuard.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.class_3499$class_3501", remap = false)
public abstract class StructurePositionMixin {
    @Unique
    private static volatile boolean furia$runtimeFailed;

    @ModifyVariable(method = "<init>(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;Lnet/minecraft/class_2487;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0, remap = false)
    private class_2338 furia$position(class_2338 value) {
        if (furia$runtimeFailed) {
            return value;
        }
        try {
            // The exact class check passes only plain class_2338 values on to position, while null
            // values and subclass instances are returned unchanged.
            return value != null && value.getClass() == class_2338.class ? (class_2338) PortableCore.position(value) : value;
        } catch (RuntimeException | LinkageError throwable) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.StructurePositionMixin", throwable);
            return value;
        }
    }
}
