/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.google.common.collect.Lists;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<StructureTemplate.Palette> f_74482_ = Lists.newArrayList();
    /** palettes and entityInfoList (Mojang spellings, 1.21); palettes is the same list as f_74482_ */
    private final List<StructureTemplate.Palette> palettes = f_74482_;
    private final List<Object> entityInfoList = Lists.newArrayList();

    /** load (Mojang spelling, 1.21): a template read from its tag; the stand-in's tags carry no blocks or entities. */
    public void load(HolderGetter<Block> blocks, CompoundTag tag) {
        palettes.clear();
        entityInfoList.clear();
    }

    /** loadPalette(HolderGetter, ListTag, ListTag) (26.x): the stand-in reads no NBT, so each call adds an empty palette. */
    private void loadPalette(net.minecraft.core.HolderGetter<net.minecraft.world.level.block.Block> blockLookup, net.minecraft.nbt.ListTag palette, net.minecraft.nbt.ListTag blocks) {
        f_74482_.add(new StructureTemplate.Palette(Lists.newArrayList()));
    }

    public static class Palette {
        private final List<StructureTemplate.StructureBlockInfo> f_74645_;
        /** blocks (Mojang spelling, 1.21), the same list */
        private final List<StructureTemplate.StructureBlockInfo> blocks;

        public Palette(List<StructureTemplate.StructureBlockInfo> blocks) {
            this.f_74645_ = blocks;
            this.blocks = blocks;
        }

        /** blocks */
        public List<StructureTemplate.StructureBlockInfo> m_74652_() {
            return f_74645_;
        }
    }

    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
    }
}
