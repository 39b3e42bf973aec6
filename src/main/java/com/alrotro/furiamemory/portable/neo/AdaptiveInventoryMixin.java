/*
 * Swaps the backing list of newly built item-stack NonNullLists for an AdaptiveInventory when that
 * list is a plain array of 16 to 64 empty slots. The hook runs after the static withSize factory
 * returns, and it reads and rewrites the shadowed final list field on the returned object. Any
 * runtime or linkage failure sets a static flag that turns the hook off for the rest of the run.
 */
package com.alrotro.furiamemory.portable.neo;

import com.alrotro.furiamemory.PortSettings;
import com.alrotro.furiamemory.optimization.AdaptiveInventory;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.core.NonNullList", remap = false)
public abstract class AdaptiveInventoryMixin<E> {
    @Shadow(remap = false) @Final @Mutable private List<E> list;
    /**
     * Volatile so that a failure on one thread makes later withSize calls on every thread skip the
     * hook.
     */
    @Unique private static volatile boolean furia$runtimeFailed;

    @Inject(method = "withSize(ILjava/lang/Object;)Lnet/minecraft/core/NonNullList;", at = @At("RETURN"), require = 0, remap = false)
    private static <E> void furia$sparse(int size, E value, CallbackInfoReturnable<Object> callback) {
        if (furia$runtimeFailed) return;
        try {
            // Only the shared ItemStack.EMPTY instance qualifies, compared by identity:
            // withSize(27, ItemStack.EMPTY) passes, while a size of 9 or 65, or any other stack,
            // leaves the list as built.
            if (!PortSettings.enabled(14) || size < 16 || size > 64 || !(value instanceof ItemStack) || value != ItemStack.EMPTY) return;
            Object result = callback.getReturnValue();
            if (result == null || !result.getClass().getName().equals("net.minecraft.core.NonNullList")) return;
            // The cast works because at runtime this mixin's members are merged into NonNullList
            // itself.
            AdaptiveInventoryMixin<Object> list = (AdaptiveInventoryMixin<Object>) result;
            List<Object> current = list.list;
            // Exact class names reject subclasses and any backing list not made from a fixed
            // array, so only the expected layout and size is replaced.
            if (current == null || !current.getClass().getName().equals("java.util.Arrays$ArrayList") || current.size() != size) return;
            for (Object item : current) if (item != value) return;
            // @Mutable allows this write to the final field.
            list.list = new AdaptiveInventory<>(size, value);
        } catch (RuntimeException | LinkageError t) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.AdaptiveInventoryMixin", t);
        }
    }
}
