/*
 * Generated accessor that assigns BakedQuad's final vertices array; @Mutable lets
 * BakedQuadDedupMixin swap in a shared array.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BakedQuad.class)
public interface BakedQuadAccessMixin {
    @Accessor("vertices")
    @Mutable
    void furia$setVertices(int[] vertices);
}
