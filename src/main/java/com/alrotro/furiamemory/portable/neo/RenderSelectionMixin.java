/*
 * Targets WeightedBakedModel but declares no members, so it adds nothing.
 */
package com.alrotro.furiamemory.portable.neo;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.client.resources.model.WeightedBakedModel", remap = false)
public abstract class RenderSelectionMixin {
}
