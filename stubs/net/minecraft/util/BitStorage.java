/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.util;

public interface BitStorage {
    /** get */
    int m_13514_(int index);

    /** unpack: every value, in index order. */
    void m_197970_(int[] out);
}
