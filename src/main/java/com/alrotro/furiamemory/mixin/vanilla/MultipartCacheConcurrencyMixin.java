/*
 * After a MultiPartBakedModel is constructed, replaces its BlockState-to-BitSet map with a
 * synchronized identity map. Concurrent callers then take turns on each access, and keys match by
 * reference rather than by equals. Once the MODEL_MULTIPART failsafe is tripped it skips the swap,
 * and any runtime or linkage failure here trips it.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.client.ClientMemoryOptimizations;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;

import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.resources.model.MultiPartBakedModel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPartBakedModel.class)
public abstract class MultipartCacheConcurrencyMixin {
    @Shadow
    @Final
    @Mutable
    private Map<BlockState, BitSet> f_119460_;

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void furia$makeSharedModelCacheConcurrent(CallbackInfo ci) {
        if (FuriaFailsafe.isTripped(CompatPolicy.Feature.MODEL_MULTIPART)) return;
        try {
            // An initial capacity of 4 keeps each new model's map small, and IdentityHashMap grows
            // as states are added. Entries in the replaced map are not carried over.
            this.f_119460_ = Collections.synchronizedMap(new IdentityHashMap<>(4));
            ClientMemoryOptimizations.markMultipartApplied();
        } catch (RuntimeException | LinkageError failure) {
            FuriaFailsafe.trip(CompatPolicy.Feature.MODEL_MULTIPART, failure);
        }
    }
}
