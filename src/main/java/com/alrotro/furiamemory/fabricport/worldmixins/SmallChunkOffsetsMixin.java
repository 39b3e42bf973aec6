/*
 * Hooks the head of the static method_12026 on class_2791: when the slot at index is empty, it
 * stores a new ShortArrayList of capacity 2 there, counts the event and returns the list,
 * cancelling the original body. In every other case the original method runs.
 */
package com.alrotro.furiamemory.fabricport.worldmixins;

import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;
import com.alrotro.furiamemory.portguard.PortGuard;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_2791", remap = false)
public abstract class SmallChunkOffsetsMixin {
    @Unique private static volatile boolean furia$runtimeFailed;

    @Inject(method = "method_12026([Lit/unimi/dsi/fastutil/shorts/ShortList;I)Lit/unimi/dsi/fastutil/shorts/ShortList;", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void furia$offsets(ShortList[] lists, int index, CallbackInfoReturnable<ShortList> cir) {
        if (furia$runtimeFailed) return;
        try {
            // A disabled gate, null array, out-of-range index or filled slot falls through to the
            // original method.
            if (!WorldMemory.chunkEnabled() || lists == null || index < 0 || index >= lists.length || lists[index] != null) return;
            // The list is stored first, so later calls for this index find the slot filled.
            ShortList list = new ShortArrayList(2); lists[index] = list; WorldMemory.offset(); cir.setReturnValue(list);
        } catch (RuntimeException | LinkageError e) { furia$runtimeFailed = true; PortGuard.runtimeFailure("com.alrotro.furiamemory.fabricport.worldmixins.SmallChunkOffsetsMixin", e); }
    }
}
