/*
 * Trims spare capacity from a SimpleBakedModel's quad lists once its constructor returns, so each
 * backing array is only as long as its element count. The general quad list and each per-direction
 * list are trimmed in place, and only when the list's class is exactly ArrayList. Per-direction
 * lists are visited only if the map is an EnumMap. Any runtime or linkage error trips the
 * MODEL_SIDES failsafe, after which the hook returns at once for every later model.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.client.ClientMemoryOptimizations;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SimpleBakedModel.class)
public abstract class SimpleBakedModelMemoryMixin {
    @Shadow @Final @Mutable protected List<BakedQuad> f_119480_;
    @Shadow @Final @Mutable protected Map<Direction, List<BakedQuad>> f_119481_;

    @Inject(method = "<init>(Ljava/util/List;Ljava/util/Map;ZZZLnet/minecraft/client/renderer/texture/TextureAtlasSprite;Lnet/minecraft/client/renderer/block/model/ItemTransforms;Lnet/minecraft/client/renderer/block/model/ItemOverrides;Lnet/minecraftforge/client/RenderTypeGroup;)V",
            at = @At("RETURN"), require = 0, remap = false)
    private void furia$compactFaceLists(CallbackInfo ci) {
        if (FuriaFailsafe.isTripped(CompatPolicy.Feature.MODEL_SIDES)) {
            return;
        }

        try {
            if (furia$isStandardResizableList(f_119480_)) {
                f_119480_ = furia$compact(f_119480_);
            }

            // A map of another type is left untouched, but the change to the general list still
            // counts as applied.
            if (!(f_119481_ instanceof EnumMap)) {
                ClientMemoryOptimizations.markModelSidesApplied();
                return;
            }

            // Directions missing from the map give null, which the ArrayList check rejects; the
            // put stores the same instance back, since trimming works in place.
            for (Direction direction : Direction.values()) {
                List<BakedQuad> quads = f_119481_.get(direction);
                if (furia$isStandardResizableList(quads)) {
                    f_119481_.put(direction, furia$compact(quads));
                }
            }
            ClientMemoryOptimizations.markModelSidesApplied();
        } catch (RuntimeException | LinkageError failure) {
            FuriaFailsafe.trip(CompatPolicy.Feature.MODEL_SIDES, failure);
        }
    }

    private static boolean furia$isStandardResizableList(List<?> list) {
        if (list == null) {
            return false;
        }
        return list.getClass() == ArrayList.class;
    }

    /**
     * Shrinks the backing array to the current size; a list with capacity 10 holding 4 quads ends
     * with capacity 4, and the same instance is returned.
     */
    @SuppressWarnings("unchecked")
    private static List<BakedQuad> furia$compact(List<BakedQuad> list) {
        ((ArrayList<BakedQuad>) list).trimToSize();
        return list;
    }
}
