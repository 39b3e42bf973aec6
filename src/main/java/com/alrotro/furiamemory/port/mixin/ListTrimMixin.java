/*
 * Trims the backing list of each ListTag built from a List, right after that constructor returns,
 * so spare array capacity is given back. Any exception or linkage error is swallowed and the tag
 * keeps its list.
 */
package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.port.Core;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.nbt.ListTag", remap = false)
public abstract class ListTrimMixin {
    /**
     * The field is only read here, so unlike the other shadows it needs no Mutable.
     */
    @Shadow(remap=false) @Final private List<?> list;

    @Inject(method="<init>(Ljava/util/List;)V", at=@At("RETURN"), remap=false, require=0)
    private void furia$compactPort(CallbackInfo callback) {
        // Core.trimList only trims a plain ArrayList and logs its own failures.
        try { Core.trimList(this.list); } catch (RuntimeException | LinkageError ignored) {}
    }
}
