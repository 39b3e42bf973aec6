/*
 * Applies a mixin to PalettedContainer that declares no members, so it adds or changes nothing.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PalettedContainer.class, remap = false)
public abstract class SectionPackMixin {
}
