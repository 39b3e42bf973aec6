/*
 * After the list factory method returns, swaps its backing list for an AdaptiveInventory. This
 * happens only when module 14 is enabled, the size is 16 to 64, and the filler is the
 * class_1799.field_8037 instance. The backing list must also be a fixed-size Arrays$ArrayList of
 * that size holding only that filler. Any other case leaves the result untouched. The first
 * runtime error disables the hook for the rest of the run and is reported through PortGuard.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.PortSettings;
import com.alrotro.furiamemory.fabricport.optimization.AdaptiveInventory;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.List;

import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_2371", remap = false)
public abstract class AdaptiveInventoryMixin<E> {
    @Shadow(remap = false) @Final @Mutable private List<E> field_11115;
    @Unique private static volatile boolean furia$runtimeFailed;

    @Inject(method = "method_10213(ILjava/lang/Object;)Lnet/minecraft/class_2371;",
            at = @At("RETURN"), remap = false, require = 0)
    private static <E> void furia$sparse(int size, E filler, CallbackInfoReturnable<Object> callback) {
        if (furia$runtimeFailed) return;
        try {
            // The filler check is an identity check, so an equal but distinct instance is not
            // converted.
            if (!PortSettings.enabled(14) || size < 16 || size > 64 || !(filler instanceof class_1799) || filler != class_1799.field_8037) return;
            Object result = callback.getReturnValue();
            if (result == null || !result.getClass().getName().equals("net.minecraft.class_2371")) return;
            @SuppressWarnings("unchecked")
            AdaptiveInventoryMixin<E> inventory = (AdaptiveInventoryMixin<E>) result;
            List<?> current = inventory.field_11115;
            // Checking the exact backing class and size means that lists built some other way are
            // left as they are.
            if (current == null || !current.getClass().getName().equals("java.util.Arrays$ArrayList") || current.size() != size) return;
            // Any slot that is not the filler instance cancels the swap, so the replacement only
            // ever takes over a list whose slots are all the filler.
            for (Object value : current) if (value != filler) return;
            inventory.field_11115 = new AdaptiveInventory<>(size, filler);
        } catch (RuntimeException | LinkageError error) {
            // The static flag stops the hook for every later call, not just for this list.
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.AdaptiveInventoryMixin", error);
        }
    }
}
