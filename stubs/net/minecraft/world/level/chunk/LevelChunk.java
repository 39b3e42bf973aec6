/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private final int x;
    private final int z;
    private final LevelChunkSection[] sections;

    public LevelChunk(int x, int z, LevelChunkSection[] sections) {
        this.x = x;
        this.z = z;
        this.sections = sections;
    }

    /** getSections() */
    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    public int standinX() {
        return x;
    }

    public int standinZ() {
        return z;
    }
}
