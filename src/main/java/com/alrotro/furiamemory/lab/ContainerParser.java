package com.alrotro.furiamemory.lab;

import java.util.BitSet;

/**
 * Parses the palette + packed-indices part of a paletted container in the field order
 * bits, optional palette, data array.
 *
 * <p>Packed values are decoded with values-per-long {@code vpl = 64 / bits},
 * {@code value = (word >>> ((i % vpl) * bits)) & ((1L << bits) - 1)}.
 */
public final class ContainerParser {
    public static final int BLOCK_ENTRIES = 4096;
    public static final int BIOME_ENTRIES = 64;

    /** Containers with more bits per entry than this are rejected as invalid. */
    private static final int MAX_BITS = 24;

    private ContainerParser() {
    }

    /** All fields are from the <i>stored</i> container. */
    public record ContainerInfo(
            boolean valid,
            int bits,
            int paletteSize,
            int longCount,
            long hashA,
            long hashB,
            /** Hash chain of the palette ids as written. */
            long paletteHash,
            /** Distinct ids decoded, or -1 when a packed value lies outside the palette. */
            int distinct) {
        public static final ContainerInfo INVALID = new ContainerInfo(false, 0, 0, 0, 0L, 0L, 0L, -1);

        public boolean isSingleValue() {
            return valid && bits == 0;
        }

        public boolean isGlobal() {
            return valid && bits > 0 && paletteSize == 0;
        }

        /** Size in bytes of the packed long array, 0 when none exists. */
        public long arrayBytes() {
            // Example: 342 longs give 16 + 8 * 342 = 2752 bytes.
            return valid && longCount > 0 ? 16L + 8L * longCount : 0L;
        }
    }

    public static ContainerInfo parse(ByteSource in, boolean blocks) {
        int entries = blocks ? BLOCK_ENTRIES : BIOME_ENTRIES;
        int bits = in.readUnsignedByte();

        // Hash over the palette ids in stored order.
        long paletteHash = -7046029254386353131L;
        int paletteSize = 0;
        if (bits == 0) {
            int id = in.readVarInt();
            paletteHash = mix(paletteHash, id);
            paletteSize = 1;
        } else if (blocks ? bits <= 8 : bits <= 3) {
            paletteSize = in.readVarInt();
            // This bounds the read loop, so a negative or huge varint is treated as invalid.
            if (paletteSize < 0 || paletteSize > 1 << 16) {
                return ContainerInfo.INVALID;
            }
            for (int i = 0; i < paletteSize; i++) {
                paletteHash = mix(paletteHash, in.readVarInt());
            }
        }

        int longCount = in.readVarInt();
        int expected;
        if (bits == 0) {
            expected = 0;
        } else {
            // This also keeps vpl above 0: bits come from an unsigned byte, and 64 / bits is 0
            // above 64.
            if (bits > MAX_BITS) {
                return ContainerInfo.INVALID;
            }
            int vpl = 64 / bits;
            // Example: bits 5 gives vpl 12, so 4096 entries need ceil(4096 / 12) = 342 longs.
            expected = (entries + vpl - 1) / vpl;
        }
        // Any other length is invalid, which also bounds the number of readLong calls.
        if (longCount != expected) {
            return ContainerInfo.INVALID;
        }

        long hashA = 0x9e3779b97f4a7c15L ^ bits;
        long hashB = -4417276706812531889L + longCount;
        if (bits == 0) {
            // A single-value container has no data array and exactly one id.
            return new ContainerInfo(true, 0, paletteSize, 0, hashA, hashB, paletteHash, 1);
        }
        int vpl = 64 / bits;
        long mask = (1L << bits) - 1;
        // Up to 8 bits every value is below 256, so four longs hold one bit per value; wider
        // values use a BitSet.
        long[] seen = bits <= 8 ? new long[4] : null;
        BitSet wide = bits <= 8 ? null : new BitSet();
        boolean allValid = true;
        for (int i = 0; i < longCount; i++) {
            long word = in.readLong();
            hashA ^= word;
            hashA *= -7046029254386353131L;
            hashA ^= hashA >>> 31;
            hashB = Long.rotateLeft(hashB + word, 27) * -4417276706812531889L;
            // Values never straddle longs. The last long may be only partly used, for example 4 of
            // 12 slots at bits 5, and its leftover bits are not decoded.
            int usedInLong = Math.min(vpl, entries - i * vpl);
            long decode = word;
            for (int j = 0; j < usedInLong; j++) {
                int value = (int) (decode & mask);
                decode >>>= bits;
                if (seen != null) {
                    seen[value >>> 6] |= 1L << (value & 63);
                } else {
                    wide.set(value);
                }
                // A global container has paletteSize 0, so there is no range to check.
                if (paletteSize > 0 && value >= paletteSize) {
                    allValid = false;
                }
            }
        }
        int distinct = -1;
        if (allValid) {
            distinct = seen != null
                    ? Long.bitCount(seen[0]) + Long.bitCount(seen[1]) + Long.bitCount(seen[2]) + Long.bitCount(seen[3])
                    : wide.cardinality();
        }
        return new ContainerInfo(true, bits, paletteSize, longCount, hashA, hashB, paletteHash, distinct);
    }

    private static long mix(long hash, int value) {
        hash = (hash ^ value) * 1099511628211L;
        return hash ^ (hash >>> 29);
    }

    /** Size in bytes of a packed long array holding {@code entries} values at {@code bits} bits. */
    public static long arrayBytesFor(int bits, int entries) {
        if (bits <= 0) {
            return 0;
        }
        int vpl = 64 / bits;
        long longCount = (entries + vpl - 1) / vpl;
        return 16L + 8L * longCount;
    }

    /** Smallest n with 2^n >= value; 0 for values up to 1. */
    public static int ceilLog2(int value) {
        // Subtracting 1 makes exact powers map to their own exponent: 4 gives 2 and 5 gives 3.
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }
}
