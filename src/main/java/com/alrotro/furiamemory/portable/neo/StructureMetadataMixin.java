/*
 * After each StructureTemplate.load call returns, passes the template's palettes and
 * entityInfoList lists to PortableCore.trim with the argument 7. The first RuntimeException or
 * LinkageError is reported to PortGuard and sets a static flag that disables the hook for later
 * loads.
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

@Mixin(targets = "net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate", remap = false)
public abstract class StructureMetadataMixin {
    @Shadow(remap = false) @Final private List palettes;
    @Shadow(remap = false) @Final private List entityInfoList;
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * Runs on every return from load, so a template loaded more than once is trimmed again each
     * time. With require = 0, a missing load method is tolerated.
     */
    @Inject(method = "load", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo callback) {
        if (furia$runtimeFailed) return;
        try {
            PortableCore.trim(7, this.palettes);
            // If the call on palettes throws, entityInfoList is left as it was, because control
            // jumps straight to the catch.
            PortableCore.trim(7, this.entityInfoList);
        } catch (RuntimeException | LinkageError t) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.StructureMetadataMixin", t);
        }
    }
}
