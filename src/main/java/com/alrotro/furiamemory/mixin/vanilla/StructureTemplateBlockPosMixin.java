/*
 * After StructureTemplate.loadPalette returns, shrinks the block list of the last palette in the
 * template using one of two config-gated steps. Compaction asks CompactBlockList.tryCreate for a
 * replacement and, if one is built, installs it through FuriaPaletteAccess and stops. Otherwise,
 * or when compaction is off, interning swaps each block's position for the canonical instance from
 * FuriaDedup. Each step is skipped once its failsafe has tripped, and StructureStats counts
 * compacted, skipped and no-access outcomes.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.CompactBlockList;
import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.FuriaPaletteAccess;
import com.alrotro.furiamemory.optimization.MixinAudit;
import com.alrotro.furiamemory.optimization.StructureStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructureTemplate.class)
public abstract class StructureTemplateBlockPosMixin {
    @Shadow @Final private List<StructureTemplate.Palette> f_74482_;

    @Inject(
            method = "loadPalette(Lnet/minecraft/core/HolderGetter;Lnet/minecraft/nbt/ListTag;Lnet/minecraft/nbt/ListTag;)V",
            at = @At("RETURN"),
            require = 0
    )
    private void furia$shrinkBlocks(HolderGetter<Block> blockLookup, ListTag blockPalette,
                                    ListTag blocks, CallbackInfo ci) {
        boolean compaction = FuriaConfig.structureCompaction && !FuriaFailsafe.isTripped(CompatPolicy.Feature.STRUCTURE_COMPACT);
        boolean interning = FuriaConfig.structureBlockPosDedup && !FuriaFailsafe.isTripped(CompatPolicy.Feature.STRUCTURE_POS);
        if (!compaction && !interning) {
            return;
        }

        // Starts as the step that runs first: compaction on gives STRUCTURE_COMPACT, compaction
        // off with interning on gives STRUCTURE_POS.
        CompatPolicy.Feature failed = compaction
                ? CompatPolicy.Feature.STRUCTURE_COMPACT
                : CompatPolicy.Feature.STRUCTURE_POS;

        try {
            // The audit mark is recorded even when the palette list is empty.
            MixinAudit.markStructureTemplate();
            if (this.f_74482_ == null || this.f_74482_.isEmpty()) {
                return;
            }

            StructureTemplate.Palette palette = this.f_74482_.get(this.f_74482_.size() - 1);
            List<StructureTemplate.StructureBlockInfo> existing = palette.m_74652_();
            // Only a plain ArrayList is processed, which the interning loop relies on for set.
            if (existing == null || existing.getClass() != ArrayList.class) {
                return;
            }

            if (compaction) {
                // The cast through Object lets the compiler accept an instanceof check against the
                // interface added by StructureTemplatePaletteMixin.
                if ((Object) palette instanceof FuriaPaletteAccess access) {
                    CompactBlockList compact = CompactBlockList.tryCreate(existing);
                    if (compact != null) {
                        access.furia$replaceBlocks(compact);
                        StructureStats.recordCompacted(existing.size(), compact.estimatedBytes());
                        // The list has been replaced, so interning the old list is skipped.
                        return;
                    }
                    StructureStats.recordSkipped();
                } else {
                    StructureStats.recordNoAccess();
                }
            }

            if (interning) {
                // From here errors are charged to interning, not to the compaction that was
                // skipped.
                failed = CompatPolicy.Feature.STRUCTURE_POS;
                for (int i = 0; i < existing.size(); i++) {
                    StructureTemplate.StructureBlockInfo block = existing.get(i);
                    BlockPos canonical = FuriaDedup.internBlockPos(block.f_74675_());
                    // An entry is rebuilt only when the interned position is a different object,
                    // keeping the other two components as they were.
                    if (canonical != block.f_74675_()) {
                        existing.set(i, new StructureTemplate.StructureBlockInfo(
                                canonical,
                                block.f_74676_(),
                                block.f_74677_()));
                    }
                }
            }
        } catch (RuntimeException | LinkageError error) {
            FuriaFailsafe.trip(failed, error);
        }
    }
}
