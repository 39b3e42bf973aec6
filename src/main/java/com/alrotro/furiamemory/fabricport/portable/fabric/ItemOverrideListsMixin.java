/*
 * When a class_799 constructor returns, trims its list field as module 12 through
 * PortableCore.trim, which acts only on exact ArrayList instances. The first runtime or linkage
 * error disables this hook for all later instances and is reported through PortGuard.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_799", remap = false)
public abstract class ItemOverrideListsMixin {
    @Shadow(remap = false) @Final private List field_4269;
    @Unique private static volatile boolean furia$runtimeFailed;
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void furia$trim(CallbackInfo info) { if (furia$runtimeFailed) return; try { PortableCore.trim(12, field_4269); } catch (RuntimeException | LinkageError error) { furia$runtimeFailed = true; PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.ItemOverrideListsMixin", error); } }
}
