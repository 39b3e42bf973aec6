/*
 * After each SimpleBakedModel constructor finishes, passes its unculled face list and its culled
 * face map to PortableCore with the argument 8. A RuntimeException or LinkageError is reported to
 * PortGuard and sets a static flag that skips the hook for every later model.
 */
package com.alrotro.furiamemory.portable.neo;

import com.alrotro.furiamemory.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.resources.model.SimpleBakedModel", remap = false)
public abstract class BakedModelListsMixin {
    @Shadow(remap = false) @Final protected List unculledFaces;
    @Shadow(remap = false) @Final protected Map culledFaces;
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * At RETURN the final fields are already assigned. With require = 0, a constructor that does
     * not match leaves the class unpatched instead of failing.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo callback) {
        if (furia$runtimeFailed) return;
        try {
            PortableCore.trim(8, this.unculledFaces);
            // For the map, trimValues receives the whole map, not a single list.
            PortableCore.trimValues(8, this.culledFaces);
        } catch (RuntimeException | LinkageError t) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.BakedModelListsMixin", t);
        }
    }
}
