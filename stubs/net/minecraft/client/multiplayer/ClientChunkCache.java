/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks the client holds, by column. */
public class ClientChunkCache {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** getChunk(int, int, ChunkStatus, boolean): the held chunk or null; the client never loads one on demand. */
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return chunks.get(key(x, z));
    }

    /** replaceWithPacketData: a chunk the server sent. */
    public void standinLoad(LevelChunk chunk) {
        chunks.put(key(chunk.standinX(), chunk.standinZ()), chunk);
    }
}
