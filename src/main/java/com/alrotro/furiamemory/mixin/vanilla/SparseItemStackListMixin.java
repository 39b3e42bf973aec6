/*
 * Hooks the return of NonNullList's m_122780_(int, Object) factory and offers the new list's
 * backing list, with its default value, to AdaptiveSlots.tryCompact. When a different list object
 * comes back, it becomes the backing list and the swap is recorded in MixinAudit; the same object
 * means nothing changes. Any runtime or linkage error trips the INVENTORY_SLOTS failsafe, and once
 * tripped the hook does nothing.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.AdaptiveSlots;
import com.alrotro.furiamemory.optimization.MixinAudit;

import java.util.List;

import net.minecraft.core.NonNullList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NonNullList.class)
public abstract class SparseItemStackListMixin<E> {
    @Shadow @Final @Mutable private List<E> f_122773_;

    @Inject(method = "m_122780_(ILjava/lang/Object;)Lnet/minecraft/core/NonNullList;",
            at = @At("RETURN"), remap = false, require = 0)
    private static void furia$compactFactorySlots(int size, Object defaultValue, CallbackInfoReturnable<NonNullList<Object>> ci) {
        try {
            if (FuriaFailsafe.isTripped(CompatPolicy.Feature.INVENTORY_SLOTS)) {
                return;
            }

            // The double cast through Object views the returned NonNullList as this mixin so its
            // shadowed backing field can be read and written.
            SparseItemStackListMixin<Object> returned = (SparseItemStackListMixin<Object>) (Object) ci.getReturnValue();
            List<Object> original = returned.f_122773_;
            List<Object> compact = (List) AdaptiveSlots.tryCompact((List) original, defaultValue);
            if (original != compact) {
                returned.f_122773_ = compact;
                MixinAudit.markSparseItemStackList();
            }
        } catch (RuntimeException | LinkageError e) {
            FuriaFailsafe.trip(CompatPolicy.Feature.INVENTORY_SLOTS, e);
        }
    }
}
