/*
 * Stores block entries as fixed-width bit fields in a long array: each holds its offset from the
 * minimum corner on each axis plus an index into a palette of distinct states, with tags kept
 * apart and found by block index. tryCreate works in two passes, first measuring bounds, palette
 * and tag count, then writing bits, and returns null when packing is not possible. Each read
 * decodes a new block info object.
 */
package com.alrotro.furiamemory.optimization;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Block list packing each entry's position and palette index into at most 48 bits.
 * Small or unsuitable lists are not packed; any mutation expands it back to an ArrayList.
 */
public final class CompactBlockList extends AbstractList<StructureTemplate.StructureBlockInfo> implements RandomAccess {
    static final int MIN_BLOCKS = 32;
    public static final int VANILLA_BYTES_PER_BLOCK = 52;

    /**
     * Holds a Packed or an ArrayList; volatile so unlocked readers see the swap made by
     * materialize, and each method reads it once into a local before testing its type.
     */
    private volatile Object backing;

    private CompactBlockList(Packed packed) {
        this.backing = packed;
    }

    /**
     * Bits for values 0..range: a range of 0 needs 0 bits, 10 needs 4 and 0xFFFF needs 16.
     */
    private static int bits(long range) {
        return 64 - Long.numberOfLeadingZeros(range);
    }

    private static long mask(int bits) {
        return (1L << bits) - 1L;
    }

    private static final class Packed {
        /**
         * x, y and z are the minimum corner; xb, yb and zb are the bits per axis offset, and width
         * adds the palette index bits to them.
         */
        final int size, x, y, z, xb, yb, zb, width;
        final long[] data;
        final BlockState[] states;
        /** Sorted short/int block indexes for NBT-bearing blocks only. */
        final Object nbtAt;
        final CompoundTag[] nbt;

        Packed(int size, int x, int y, int z, int xb, int yb, int zb, int width,
               BlockState[] states, int nbtCount) {
            this.size = size; this.x = x; this.y = y; this.z = z;
            this.xb = xb; this.yb = yb; this.zb = zb; this.width = width;
            this.states = states;
            // Rounds size*width bits up to whole longs: 100 entries of 20 bits are 2000 bits, and
            // (2000+63)>>>6 gives 32 words; width 0 gives an empty array.
            this.data = new long[(int) (((long) size * width + 63L) >>> 6)];
            // With size at most 65536 every block index fits an unsigned 16-bit value.
            this.nbtAt = nbtCount == 0 ? null : size <= 65536 ? new short[nbtCount] : new int[nbtCount];
            this.nbt = nbtCount == 0 ? null : new CompoundTag[nbtCount];
        }

        /**
         * Bits are ORed in, so each index must be written once into a zeroed array. A field
         * crossing a word is split: width 20 at index 3 starts at bit 60, so 4 bits go to word 0
         * and 16 to word 1.
         */
        void put(int index, long value) {
            if (width == 0) return;
            long bitIndex = (long) index * width;
            int word = (int) (bitIndex >>> 6);
            int offset = (int) (bitIndex & 63L);
            data[word] |= value << offset;
            if (offset + width > 64) data[word + 1] |= value >>> (64 - offset);
        }

        long read(int index) {
            if (width == 0) return 0L;
            long bitIndex = (long) index * width;
            int word = (int) (bitIndex >>> 6);
            int offset = (int) (bitIndex & 63L);
            long value = data[word] >>> offset;
            if (offset + width > 64) value |= data[word + 1] << (64 - offset);
            // The mask drops bits belonging to the next entry.
            return value & mask(width);
        }

        int tagIndex(int slot) {
            // Shorts are read unsigned, so block index 40000, stored as a negative short, comes
            // back as 40000.
            return nbtAt instanceof short[] shorts ? Short.toUnsignedInt(shorts[slot]) : ((int[]) nbtAt)[slot];
        }

        StructureTemplate.StructureBlockInfo get(int index) {
            long value = read(index);
            // Fields come out in packing order: x offset in the lowest bits, then y, then z, with
            // the palette index in what remains.
            int dx = (int) (value & mask(xb)); value >>>= xb;
            int dy = (int) (value & mask(yb)); value >>>= yb;
            int dz = (int) (value & mask(zb)); value >>>= zb;
            CompoundTag tag = null;
            // Binary search over tag positions, which ascend because tryCreate records them in
            // list order; a block without a tag gets null.
            if (nbt != null) for (int lo = 0, hi = nbt.length - 1; lo <= hi;) {
                int mid = (lo + hi) >>> 1;
                int found = tagIndex(mid);
                if (found < index) lo = mid + 1;
                else if (found > index) hi = mid - 1;
                else { tag = nbt[mid]; break; }
            }
            return new StructureTemplate.StructureBlockInfo(new BlockPos(x + dx, y + dy, z + dz), states[(int) value], tag);
        }

        long estimate() {
            return 112L + 8L * data.length + 8L * states.length
                + (nbt == null ? 0L : 32L + (nbtAt instanceof short[] ? 6L : 8L) * nbt.length);
        }
    }

    public static CompactBlockList tryCreate(List<StructureTemplate.StructureBlockInfo> source) {
        if (source == null || source.size() < MIN_BLOCKS) return null;
        int size = source.size();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        IdentityHashMap<BlockState, Integer> stateIds = new IdentityHashMap<>();
        ArrayList<BlockState> states = new ArrayList<>();
        int nbtCount = 0;
        for (var info : source) {
            if (info == null) return null; // rejected before anything is packed
            BlockPos pos = info.f_74675_();
            BlockState state = info.f_74676_();
            // Decoding builds plain BlockPos objects, so only exact BlockPos instances are
            // accepted; a subclass or any null leaves the list unpacked.
            if (pos == null || pos.getClass() != BlockPos.class || state == null) return null;
            int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            if (!stateIds.containsKey(state)) {
                // Caps the palette at 65535 states so each index fits in 16 bits.
                if (states.size() >= 0xFFFF) return null;
                stateIds.put(state, states.size());
                states.add(state);
            }
            if (info.f_74677_() != null) nbtCount++;
        }
        long dx = (long) maxX - minX, dy = (long) maxY - minY, dz = (long) maxZ - minZ;
        if (dx > 0xFFFFL || dy > 0xFFFFL || dz > 0xFFFFL) return null; // each axis offset must fit in 16 bits
        int xb = bits(dx), yb = bits(dy), zb = bits(dz);
        int stateBits = bits(states.size() - 1L);
        int width = xb + yb + zb + stateBits;
        // Three 16-bit offsets plus a 16-bit index can reach 64 bits; anything over 48 is
        // rejected.
        if (width > 48) return null;
        Packed packed = new Packed(size, minX, minY, minZ, xb, yb, zb, width,
            states.toArray(new BlockState[0]), nbtCount);
        int slot = 0;
        int block = 0;
        for (var info : source) {
            BlockPos pos = info.f_74675_();
            long dx2 = (long) pos.m_123341_() - minX;
            long dy2 = (long) pos.m_123342_() - minY;
            long dz2 = (long) pos.m_123343_() - minZ;
            // The palette lookup relies on the first pass having seen the same entries, so the
            // source must not change between passes.
            packed.put(block, dx2 | (dy2 << xb) | (dz2 << (xb + yb)) | ((long) stateIds.get(info.f_74676_()) << (xb + yb + zb)));
            CompoundTag tag = info.f_74677_();
            if (tag != null) {
                if (packed.nbtAt instanceof short[] shorts) shorts[slot] = (short) block;
                else ((int[]) packed.nbtAt)[slot] = block;
                packed.nbt[slot++] = tag;
            }
            block++;
        }
        return new CompactBlockList(packed);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<StructureTemplate.StructureBlockInfo> list(Object value) {
        return (ArrayList<StructureTemplate.StructureBlockInfo>) value;
    }

    public long estimatedBytes() {
        Object value = backing;
        return value instanceof Packed packed ? packed.estimate() : 48L + (long) VANILLA_BYTES_PER_BLOCK * list(value).size();
    }

    @Override public int size() {
        Object value = backing;
        return value instanceof Packed packed ? packed.size : list(value).size();
    }

    @Override public StructureTemplate.StructureBlockInfo get(int index) {
        Object value = backing;
        // The check is needed because an index past the end can fall inside the last word: with
        // 100 entries of 20 bits, index 100 starts at bit 2000 in word 31 and would decode without
        // error.
        if (value instanceof Packed packed) return packed.get(Objects.checkIndex(index, packed.size));
        return list(value).get(index);
    }

    /**
     * Synchronized so concurrent mutators expand only once; the expanded list holds newly decoded
     * objects, not the source's instances.
     */
    private synchronized ArrayList<StructureTemplate.StructureBlockInfo> materialize() {
        Object value = backing;
        if (value instanceof Packed packed) {
            ArrayList<StructureTemplate.StructureBlockInfo> expanded = new ArrayList<>(packed.size);
            for (int i = 0; i < packed.size; i++) expanded.add(packed.get(i));
            backing = expanded;
            return expanded;
        }
        return list(value);
    }

    @Override public StructureTemplate.StructureBlockInfo set(int index, StructureTemplate.StructureBlockInfo element) {
        Objects.checkIndex(index, size());
        return materialize().set(index, element);
    }

    @Override public void add(int index, StructureTemplate.StructureBlockInfo element) {
        if (index < 0 || index > size()) throw new IndexOutOfBoundsException(index);
        materialize().add(index, element);
        // Bumps modCount so AbstractList iterators detect the change; AbstractList's add(E)
        // appends by calling this with index size().
        modCount++;
    }

    @Override public StructureTemplate.StructureBlockInfo remove(int index) {
        Objects.checkIndex(index, size());
        var result = materialize().remove(index);
        modCount++;
        return result;
    }

    public boolean isPacked() { return backing instanceof Packed; }
}
