/*
 * After each BlockModel constructor finishes, passes its elements and overrides lists to
 * PortableCore.trim with the argument 9. The first RuntimeException or LinkageError is reported to
 * PortGuard and latches a static flag that disables the hook from then on.
 */
package com.alrotro.furiamemory.portable.neo;

import com.alrotro.furiamemory.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.renderer.block.model.BlockModel", remap = false)
public abstract class BlockModelListsMixin {
    @Shadow(remap = false) @Final private List elements;
    @Shadow(remap = false) @Final private List overrides;
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * Runs at RETURN so both final fields hold their values. With require = 0, a missing
     * constructor signature is tolerated.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo callback) {
        if (furia$runtimeFailed) return;
        try {
            PortableCore.trim(9, this.elements);
            // If the call on elements throws, control jumps to the catch, so overrides is left as
            // it was.
            PortableCore.trim(9, this.overrides);
        } catch (RuntimeException | LinkageError t) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.BlockModelListsMixin", t);
        }
    }
}
