/*
 * When WorldMemory.stateEnabled() is true, each newly built class_2688 has its field_24738 map
 * replaced by the map that SmallMemory.properties returns. The swap runs after the constructor
 * returns. The first runtime or linkage failure is reported to PortGuard and sets a shared static
 * flag that turns the hook off for every later instance.
 */
package com.alrotro.furiamemory.fabricport.worldmixins;

import com.alrotro.furiamemory.fabricport.worldmemory.SmallMemory;
import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;
import com.alrotro.furiamemory.portguard.PortGuard;
import com.google.common.collect.ImmutableMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_2688", remap = false)
public abstract class ImmutableStatePropertiesMixin {
    @Shadow(remap = false) @Final @Mutable private ImmutableMap field_24738;

    /**
     * The flag is volatile so that a failure seen on one thread also stops the hook on other
     * threads.
     */
    @Unique
    private static volatile boolean furia$runtimeFailed;


    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void furia$properties(final CallbackInfo info) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            if (WorldMemory.stateEnabled()) {
                this.field_24738 = SmallMemory.properties(this.field_24738);
            }
        } catch (final RuntimeException | LinkageError exception) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure(
                "com.alrotro.furiamemory.fabricport.worldmixins.ImmutableStatePropertiesMixin",
                exception
            );
        }
    }
}
