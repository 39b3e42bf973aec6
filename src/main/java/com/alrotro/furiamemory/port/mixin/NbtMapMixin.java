/*
 * Once a CompoundTag is built from a Map, its tags field is replaced with whatever Core.compact
 * returns, so the tag may end up holding a different map than it was given. Any failure leaves the
 * original map.
 */
package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.port.Core;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.nbt.CompoundTag", remap = false)
public abstract class NbtMapMixin {
    /**
     * Mutable is needed because this final field is reassigned after the constructor has run.
     */
    @Shadow(remap=false) @Final @Mutable private Map<String,Object> tags;

    /**
     * require=0 lets loading go on when this constructor signature is absent.
     */
    @Inject(method="<init>(Ljava/util/Map;)V", at=@At("RETURN"), remap=false, require=0)
    private void furia$compactPort(CallbackInfo callback) {
        // The field takes whatever Core.compact returns; small plain HashMaps become compact maps.
        try { this.tags = Core.compact(this.tags); } catch (RuntimeException | LinkageError ignored) {}
    }
}
