package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.optimization.CompactBlockList;
import com.alrotro.furiamemory.optimization.PortPack;
import com.alrotro.furiamemory.port.Core;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate$Palette", remap = false)
public abstract class StructurePaletteTrimPortMixin {
    /**
     * A palette built from an unpacked list gets it packed (counted by RuntimeStats.converted), or
     * trimmed when it cannot be packed. A list StructurePackFabricMixin already packed passes.
     */
    @ModifyVariable(method="<init>(Ljava/util/List;)V", at=@At("HEAD"), argsOnly=true, remap=false, require=0)
    private static List furia$trimPort(List blocks) {
        try {
            if (blocks instanceof CompactBlockList) return blocks;
            List packed = PortPack.pack(blocks);
            if (packed == blocks) Core.trimList(blocks);
            return packed;
        } catch (RuntimeException | LinkageError ignored) { return blocks; }
    }
}
