/* Stand-in for Minecraft 1.21 (not the real game): only the members SmallChunkMapsMixin, SmallChunkOffsetsMixin and ChunkMapCapacity reach. */
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A chunk's maps, created empty as the game creates them; structures and block entities are plain objects here. */
public abstract class ChunkAccess {
    private final Map<Object, Object> structureStarts = new HashMap<>();
    private final Map<Object, Object> structuresRefences = new HashMap<>();
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<BlockPos, Object> blockEntities = new Object2ObjectOpenHashMap<>();

    /** getOrCreateOffsetList: the list at index, created on first use. */
    public static ShortList getOrCreateOffsetList(ShortList[] lists, int index) {
        if (lists[index] == null) lists[index] = new ShortArrayList();
        return lists[index];
    }
}
