/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    /** renderDistance() */
    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }
}
