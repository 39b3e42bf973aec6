/*
 * Declares the one method through which a structure palette's block list can be swapped wholesale.
 */
package com.alrotro.furiamemory.optimization;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public interface FuriaPaletteAccess
{
    /**
     * Replaces the palette's block list.
     */
    void furia$replaceBlocks( List< StructureTemplate.StructureBlockInfo > blocks );
}
