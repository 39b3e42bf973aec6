/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft;

public interface WorldVersion {
    /** getName() */
    String m_132493_();
}
