/*
 * While a structure template loads its palette, rewrites the block list handed to each new
 * Palette, so the palette is built from the list PortPack.pack returns.
 */
package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.optimization.PortPack;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(targets = "net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate", remap = false)
public abstract class StructurePackFabricMixin {
    @ModifyArg(method="loadPalette(Lnet/minecraft/core/HolderGetter;Lnet/minecraft/nbt/ListTag;Lnet/minecraft/nbt/ListTag;)V", at=@At(value="INVOKE", target="Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate$Palette;<init>(Ljava/util/List;)V"), index=0, remap=false, require=0)
    private List furia$compact(List blocks) {
        // On any runtime or linkage failure the untouched list is passed on, and loading continues
        // with the original blocks.
        try { return PortPack.pack(blocks); } catch (RuntimeException | LinkageError ignored) { return blocks; }
    }
}
