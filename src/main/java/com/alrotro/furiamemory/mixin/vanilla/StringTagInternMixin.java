/*
 * Swaps the StringTag returned by StringTag.valueOf for the instance that
 * FuriaDedup.internStringTag gives back. This runs under the STRING_TAG failsafe and the
 * stringTagDedup switch, and errors trip the failsafe.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.MixinAudit;

import net.minecraft.nbt.StringTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StringTag.class)
public abstract class StringTagInternMixin {

    @Inject(
        method = "valueOf(Ljava/lang/String;)Lnet/minecraft/nbt/StringTag;",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private static void furia$internStringTag(String data, CallbackInfoReturnable<StringTag> cir) {
        if (FuriaFailsafe.isTripped(CompatPolicy.Feature.STRING_TAG)) return;
        try {
            MixinAudit.markStringTag();
            if (!FuriaConfig.stringTagDedup) return;
            StringTag tag = cir.getReturnValue();
            if (tag == null) return;
            // Strings longer than maxInternedStringLength keep the fresh tag; with a limit of 256,
            // a 300-character string is returned unchanged. A null argument passes this check.
            if (data != null && data.length() > FuriaConfig.maxInternedStringLength) return;
            StringTag canonical = FuriaDedup.internStringTag(tag);
            // Only a different instance replaces the return value, and cancellable = true above is
            // what permits setReturnValue.
            if (canonical != tag) {
                cir.setReturnValue(canonical);
            }
        } catch (RuntimeException | LinkageError error) {
            FuriaFailsafe.trip(CompatPolicy.Feature.STRING_TAG, error);
        }
    }
}
