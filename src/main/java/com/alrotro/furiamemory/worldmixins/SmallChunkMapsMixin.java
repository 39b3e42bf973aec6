/*
 * At the end of each ChunkAccess constructor, swaps four per-chunk maps for what SmallMemory
 * returns, while WorldMemory.chunkEnabled holds. The two structure maps go through smallPrivate
 * and the two block-entity maps go through small. The first runtime exception or linkage error is
 * passed to PortGuard and sets a shared static flag, which turns the hook off for all later
 * chunks.
 */
package com.alrotro.furiamemory.worldmixins;

import com.alrotro.furiamemory.portguard.PortGuard;
import com.alrotro.furiamemory.worldmemory.SmallMemory;
import com.alrotro.furiamemory.worldmemory.WorldMemory;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.chunk.ChunkAccess", remap = false)
public abstract class SmallChunkMapsMixin {

    @Shadow(remap = false)
    @Final
    @Mutable
    private Map structureStarts;

    @Shadow(remap = false)
    @Final
    @Mutable
    private Map structuresRefences;

    @Shadow(remap = false)
    @Final
    @Mutable
    protected Map pendingBlockEntities;

    @Shadow(remap = false)
    @Final
    @Mutable
    protected Map blockEntities;

    @Unique
    private static volatile boolean furia$runtimeFailed;

    /**
     * "<init>" matches every constructor, and RETURN runs after the fields are assigned, so
     * SmallMemory receives the maps the constructor built.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void furia$smallMaps(CallbackInfo ci) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            if (!WorldMemory.chunkEnabled()) {
                return;
            }
            this.structureStarts = SmallMemory.smallPrivate(this.structureStarts);
            this.structuresRefences = SmallMemory.smallPrivate(this.structuresRefences);
            this.pendingBlockEntities = SmallMemory.small(this.pendingBlockEntities);
            this.blockEntities = SmallMemory.small(this.blockEntities);
        } catch (RuntimeException | LinkageError error) {
            // Because the flag is static and volatile, one failure disables the hook on all
            // threads, and the maps already swapped on this chunk stay as they are.
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure("com.alrotro.furiamemory.worldmixins.SmallChunkMapsMixin", error);
        }
    }
}
