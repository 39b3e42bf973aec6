/*
 * Targets DataLayer with remapping off and adds no members, so it leaves that class unchanged.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import net.minecraft.world.level.chunk.DataLayer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = DataLayer.class, remap = false)
public abstract class LightCopyMixin {
}
