/*
 * Targets ChunkBufferBuilderPack with remapping off but declares no members, so it changes nothing
 * in that class.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import net.minecraft.client.renderer.ChunkBufferBuilderPack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ChunkBufferBuilderPack.class, remap = false)
public abstract class ChunkBufferLazyMixin {
}
