/*
 * Hooks the return of readNamedTagName so that each compound-tag key read from a DataInput is
 * swapped for the String that FuriaDedup.internNbtKey returns. The hook does nothing once the
 * NBT_KEY failsafe is tripped. Otherwise it records the call with MixinAudit, then honours the
 * compoundTagKeyDedup switch, and any runtime or linkage error trips the failsafe so later reads
 * skip the hook.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.MixinAudit;

import java.io.DataInput;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CompoundTag.class)
public abstract class CompoundTagKeyInternMixin {

    /**
     * With require = 0, loading does not fail if this target is not found, and cancellable is what
     * permits setReturnValue.
     */
    @Inject(
        method = "readNamedTagName(Ljava/io/DataInput;Lnet/minecraft/nbt/NbtAccounter;)Ljava/lang/String;",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private static void furia$internKey(
        DataInput input, NbtAccounter tracker,
        CallbackInfoReturnable<String> cir
    ) {
        if (FuriaFailsafe.isTripped(CompatPolicy.Feature.NBT_KEY)) return;
        try {
            MixinAudit.markCompoundTagKey();
            if (!FuriaConfig.compoundTagKeyDedup) return;
            String key = cir.getReturnValue();
            if (key == null) return;
            String canonical = FuriaDedup.internNbtKey(key);
            // This is a reference comparison, so the return value is overwritten only when
            // interning hands back a different instance.
            if (canonical != key) {
                cir.setReturnValue(canonical);
            }
        } catch (RuntimeException | LinkageError error) {
            FuriaFailsafe.trip(CompatPolicy.Feature.NBT_KEY, error);
        }
    }
}
