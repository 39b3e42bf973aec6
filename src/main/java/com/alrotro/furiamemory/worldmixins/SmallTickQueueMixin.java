/*
 * Applies a mixin to LevelChunkTicks that declares no members.
 */
package com.alrotro.furiamemory.worldmixins;

import net.minecraft.world.ticks.LevelChunkTicks;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = LevelChunkTicks.class, remap = false)
public abstract class SmallTickQueueMixin {
}
