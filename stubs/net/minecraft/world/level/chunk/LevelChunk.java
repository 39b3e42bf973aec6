/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, int x, int z, LevelChunkSection[] sections) {
        this.level = level;
        this.x = x;
        this.z = z;
        this.sections = sections;
    }

    /** getSections() */
    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    /** getLevel() */
    public Level m_62953_() {
        return level;
    }

    public int standinX() {
        return x;
    }

    public int standinZ() {
        return z;
    }
}
