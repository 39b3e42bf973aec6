/*
 * Applies a mixin to PalettedContainer that declares no members.
 */
package com.alrotro.furiamemory.worldmixins;

import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PalettedContainer.class, remap = false)
public abstract class SectionPackMixin {
}
