/*
 * Hooks class_2487 in two places. After the map constructor, a plain HashMap that the instance
 * stored as its own field is replaced with a CompactTagMap and counted. Before method_10566 runs,
 * its String key is passed through PortableCore.key for interning as module 2. Both hooks share
 * one static failure flag, so an error in either turns off both for the rest of the run.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import com.alrotro.furiamemory.fabricport.PortSettings;
import com.alrotro.furiamemory.fabricport.optimization.CompactTagMap;
import com.alrotro.furiamemory.fabricport.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_2487", remap = false)
public abstract class CompoundMixin { @Shadow(remap = false) @Final @Mutable private Map<String, Object> field_11515; @Unique private static volatile boolean furia$runtimeFailed;
    @Inject(method = "<init>(Ljava/util/Map;)V", at = @At("RETURN"), remap = false, require = 0)
    private void furia$compact(Map<String, Object> incoming, CallbackInfo info) {
        if (furia$runtimeFailed) return;
        try {
        // Solo se compacta el contenedor interno; sin interning de valores.
        if (!PortSettings.enabled(1) || incoming == null || incoming != field_11515) return;
        // Exact class match, so LinkedHashMap and other subclasses keep their own ordering and
        // behavior.
        if (incoming.getClass() != HashMap.class) return;
            field_11515 = CompactTagMap.compact(incoming);
            PortableCore.compacted();
        } catch (RuntimeException | LinkageError error) { furia$runtimeFailed = true; PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.CompoundMixin", error); }
    }

    @ModifyVariable(method = "method_10566(Ljava/lang/String;Lnet/minecraft/class_2520;)Lnet/minecraft/class_2520;",
            at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0, remap = false)
    private String furia$key(String key) {
        if (furia$runtimeFailed) return key;
        // Returns the pooled instance when one exists, so equal keys share one String; a null,
        // over-long or disabled key comes back unchanged.
        try { return PortableCore.key(key); }
        catch (RuntimeException | LinkageError error) { furia$runtimeFailed = true; PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.portable.fabric.CompoundMixin", error); return key; }
    }
}
