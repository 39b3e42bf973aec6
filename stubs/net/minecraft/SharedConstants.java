/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion CURRENT = () -> "1.20.1";

    /** getCurrentVersion() */
    public static WorldVersion m_183709_() {
        return CURRENT;
    }
}
