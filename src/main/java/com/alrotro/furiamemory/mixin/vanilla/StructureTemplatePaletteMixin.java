/*
 * Implements FuriaPaletteAccess on StructureTemplate.Palette; @Mutable makes the final block list
 * field assignable.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.FuriaPaletteAccess;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets StructureTemplate swap a palette's block list for a compact replacement.
 */
@Mixin(StructureTemplate.Palette.class)
public abstract class StructureTemplatePaletteMixin implements FuriaPaletteAccess {
    @Shadow @Final @Mutable private List<StructureTemplate.StructureBlockInfo> f_74645_;

    /**
     * Keeps the given list by reference with no copy or null check, so later reads of the
     * palette's blocks see exactly this object, such as the CompactBlockList installed after
     * loadPalette.
     */
    @Override
    public void furia$replaceBlocks(List<StructureTemplate.StructureBlockInfo> blocks) {
        this.f_74645_ = blocks;
    }
}
