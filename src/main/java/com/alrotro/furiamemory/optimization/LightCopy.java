package com.alrotro.furiamemory.optimization;

import java.util.Arrays;

import net.minecraft.world.level.chunk.DataLayer;

/// Copies light data. A 2048-byte layer filled with one non-zero nibble value becomes a
/// DataLayer that holds only that value instead of a cloned array.
public final class LightCopy {

    private LightCopy() {
    }

    public static DataLayer copy(final byte[] data) {
        if (data.length == 2048) {
            // Both nibbles of the first byte must equal level, for example 0x77 for level 7. Level
            // 0 always takes the clone path.
            final int first = data[0] & 0xFF;
            final int level = first & 0xF;
            // Two spot checks before the full scan. The one-byte-shifted mismatch returns -1 only
            // when every byte is equal.
            if (level != 0 && first == level * 0x11
                    && data[1024] == data[0] && data[2047] == data[0]
                    && Arrays.mismatch(data, 0, 2047, data, 1, 2048) < 0) {
                return new DataLayer(level);
            }
        }
        // Any other layer gets its own copy, so the caller's array is never shared.
        return new DataLayer(data.clone());
    }
}
