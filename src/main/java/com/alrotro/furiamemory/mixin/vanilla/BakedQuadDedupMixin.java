/*
 * After a SimpleBakedModel is built, walks its general quad list and each per-direction list.
 * Every non-null quad is pointed at the array returned by FuriaDedup.internVertexData whenever
 * that array differs from its own. The VERTEX failsafe gates the work: once it is tripped the hook
 * returns at once, and any runtime or linkage failure during the walk trips it, so later models
 * are left untouched.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.MixinAudit;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SimpleBakedModel.class)
public abstract class BakedQuadDedupMixin {
    @Shadow
    @Final
    protected List<BakedQuad> f_119480_;

    @Shadow
    @Final
    protected Map<Direction, List<BakedQuad>> f_119481_;

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void furia$deduplicateModelVertices(CallbackInfo ci) {
        if (FuriaFailsafe.isTripped(CompatPolicy.Feature.VERTEX)) {
            return;
        }
        // The audit mark is set before the config check, so it records that the hook ran even when
        // vertex dedup is switched off.
        MixinAudit.markBakedQuad();
        if (!FuriaConfig.vertexDedup) return;
        try {
            furia$deduplicateList(this.f_119480_);
            for (List<BakedQuad> face : this.f_119481_.values()) {
                furia$deduplicateList(face);
            }
        } catch (RuntimeException | LinkageError failure) {
            FuriaFailsafe.trip(CompatPolicy.Feature.VERTEX, failure);
        }
    }

    private static void furia$deduplicateList(List<BakedQuad> quads) {
        if (quads == null) {
            return;
        }
        for (BakedQuad quad : quads) {
            if (quad == null) {
                continue;
            }
            int[] current = quad.m_111303_();
            if (current == null) {
                continue;
            }
            int[] shared = FuriaDedup.internVertexData(current);
            // Identity comparison: only a different array is written back, so a quad already
            // holding the shared copy costs no field write.
            if (shared != current) {
                ((BakedQuadAccessMixin) quad).furia$setVertices(shared);
            }
        }
    }
}
