/*
 * After each MultiPart constructor finishes, passes its selectors list to PortableCore.trim with
 * the argument 10. A RuntimeException or LinkageError is reported to PortGuard and sets a static
 * flag that disables the hook for every later instance.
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

@Mixin(targets = "net.minecraft.client.renderer.block.model.multipart.MultiPart", remap = false)
public abstract class MultipartListsMixin {
    @Shadow(remap = false) @Final private List selectors;
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * At RETURN the selectors field is already assigned. With require = 0, a constructor that does
     * not match is skipped instead of failing.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo callback) {
        if (furia$runtimeFailed) return;
        try {
            PortableCore.trim(10, this.selectors);
        } catch (RuntimeException | LinkageError t) {
            furia$runtimeFailed = true;
            // The flag is never reset, so one failure turns the hook off for the whole run.
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.MultipartListsMixin", t);
        }
    }
}
