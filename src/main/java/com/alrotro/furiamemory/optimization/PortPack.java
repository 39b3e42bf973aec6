package com.alrotro.furiamemory.optimization;

import com.alrotro.furiamemory.port.RuntimeStats;

import java.util.List;

/** Packs a 26.x structure palette's block list; a list that cannot be packed is handed back. */
public final class PortPack {
    private PortPack() {}

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List pack(List blocks) {
        List packed = CompactBlockList.tryCreate(blocks);
        return RuntimeStats.converted(packed == null ? blocks : packed, blocks, 1);
    }
}
