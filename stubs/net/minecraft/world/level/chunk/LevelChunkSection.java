/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A 16x16x16 section held as block-state ids (4096) and biome ids (4x4x4 = 64), written in the
 * game's network layout: non-empty block count, then two paletted containers, each as
 * bits byte, palette (single id / VarInt size + ids / nothing for the global palette), VarInt
 * long count and the packed longs (values never straddle longs).
 */
public class LevelChunkSection {
    private static final int GLOBAL_BLOCK_BITS = 15;
    private static final int GLOBAL_BIOME_BITS = 6;
    private final int[] states;
    private final int[] biomes;
    /** Blocks other than air (id 0). */
    private final short nonEmptyBlockCount;

    public LevelChunkSection(int[] states, int[] biomes) {
        this.states = states;
        this.biomes = biomes;
        int nonEmpty = 0;
        for (int state : states) if (state != 0) nonEmpty++;
        this.nonEmptyBlockCount = (short) nonEmpty;
    }

    /** write(FriendlyByteBuf) */
    public void m_63011_(FriendlyByteBuf buffer) {
        buffer.writeShort(nonEmptyBlockCount);
        writeContainer(buffer, states, true);
        writeContainer(buffer, biomes, false);
    }

    private static void writeContainer(FriendlyByteBuf buffer, int[] ids, boolean blocks) {
        Map<Integer, Integer> palette = new LinkedHashMap<>();
        for (int id : ids) palette.putIfAbsent(id, palette.size());
        int needed = 32 - Integer.numberOfLeadingZeros(palette.size() - 1);
        int bits;
        boolean global = false;
        if (palette.size() == 1) {
            bits = 0;
        } else if (blocks ? needed <= 8 : needed <= 3) {
            bits = blocks ? Math.max(4, needed) : needed;
        } else {
            bits = blocks ? GLOBAL_BLOCK_BITS : GLOBAL_BIOME_BITS;
            global = true;
        }
        buffer.writeByte(bits);
        if (bits == 0) {
            buffer.m_130130_(ids[0]);
            buffer.m_130130_(0);
            return;
        }
        if (!global) {
            buffer.m_130130_(palette.size());
            for (int id : palette.keySet()) buffer.m_130130_(id);
        }
        int perLong = 64 / bits;
        long[] data = new long[(ids.length + perLong - 1) / perLong];
        for (int i = 0; i < ids.length; i++) {
            long value = global ? ids[i] : palette.get(ids[i]);
            data[i / perLong] |= value << (i % perLong * bits);
        }
        buffer.m_130091_(data);
    }
}
