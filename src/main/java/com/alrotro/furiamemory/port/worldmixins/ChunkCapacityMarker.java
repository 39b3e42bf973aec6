/*
 * Empty mixin class that targets ChunkAccess by name, with remapping disabled.
 */
package com.alrotro.furiamemory.port.worldmixins;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.world.level.chunk.ChunkAccess", remap = false)
public class ChunkCapacityMarker {

}
