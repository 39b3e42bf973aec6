/*
 * Post-processes the static StringTag factory: the tag it built is offered to Core.tag together
 * with its source string, and Core.tag's result may take its place.
 */
package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.port.Core;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.nbt.StringTag", remap = false)
public abstract class StringTagMixin {
    @Inject(method="valueOf(Ljava/lang/String;)Lnet/minecraft/nbt/StringTag;", at=@At("RETURN"), cancellable=true, remap=false, require=0)
    private static void furia$intern(String value, CallbackInfoReturnable<Object> cir) {
        Object original = cir.getReturnValue();
        Object interned = Core.tag(value, original);
        // This is a reference comparison, so the return value is swapped only when a different
        // object comes back; there is no catch here, so exceptions from Core.tag reach the caller
        // of valueOf.
        if (interned != original) cir.setReturnValue(interned);
    }
}
