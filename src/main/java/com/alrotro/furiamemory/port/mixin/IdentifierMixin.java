/*
 * Pools the two strings of every Identifier built by its two-string constructor, so equal
 * identifiers can share one namespace and one path instance. With require=0 the game still loads
 * when that constructor is not found.
 */
package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.port.IdentifierPool;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.resources.Identifier", remap = false)
public abstract class IdentifierMixin {
    /**
     * Mutable lifts the final flag, so the injected method can reassign these fields after
     * construction.
     */
    @Shadow(remap=false) @Final @Mutable private String namespace;
    @Shadow(remap=false) @Final @Mutable private String path;

    /**
     * At RETURN the fields already hold the constructor's values, so those are the values passed
     * to the pool.
     */
    @Inject(method="<init>(Ljava/lang/String;Ljava/lang/String;)V", at=@At("RETURN"), remap=false, require=0)
    private void furia$compactPort(CallbackInfo callback) {
        // Both strings are swapped for pooled equal ones; a failure keeps the constructor's values.
        try { this.namespace = IdentifierPool.namespace(this.namespace); this.path = IdentifierPool.path(this.path); } catch (RuntimeException | LinkageError ignored) {}
    }
}
