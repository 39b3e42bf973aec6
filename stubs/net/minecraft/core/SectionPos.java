/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.core;

public class SectionPos extends Vec3i {
    SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** of(int, int, int) */
    public static SectionPos m_123173_(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }
}
