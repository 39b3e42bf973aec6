/*
 * Takes over the static ChunkAccess.getOrCreateOffsetList when the requested slot is empty. It
 * stores a new ShortArrayList with initial capacity 2 in that slot, calls WorldMemory.offset, and
 * returns the list without running the original method. In every other case the original method
 * runs.
 */
package com.alrotro.furiamemory.worldmixins;

import com.alrotro.furiamemory.portguard.PortGuard;
import com.alrotro.furiamemory.worldmemory.WorldMemory;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.level.chunk.ChunkAccess", remap = false)
public abstract class SmallChunkOffsetsMixin {

    @Unique
    private static volatile boolean furia$runtimeFailed;

    @Inject(
        method = "getOrCreateOffsetList([Lit/unimi/dsi/fastutil/shorts/ShortList;I)Lit/unimi/dsi/fastutil/shorts/ShortList;",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private static void furia$offsets(ShortList[] lists, int offset, CallbackInfoReturnable<ShortList> cir) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            // Any case outside an empty, in-range slot falls through to the original method, for
            // example offset 5 with a 4-element array, offset -1, or a slot that already holds a
            // list.
            if (!WorldMemory.chunkEnabled() || lists == null || offset < 0 || offset >= lists.length || lists[offset] != null) {
                return;
            }
            ShortList list = new ShortArrayList(2);
            // The list is stored in the array before returning, so the next call for the same slot
            // sees it as non-null and falls through.
            lists[offset] = list;
            WorldMemory.offset();
            // setReturnValue cancels the original method, which is why cancellable = true is
            // required.
            cir.setReturnValue(list);
        } catch (RuntimeException | LinkageError error) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.worldmixins.SmallChunkOffsetsMixin", error);
        }
    }
}
