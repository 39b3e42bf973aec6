/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    protected final int[] f_111292_;

    public BakedQuad(int[] vertices) {
        this.f_111292_ = vertices;
    }

    /** getVertices */
    public int[] m_111303_() {
        return f_111292_;
    }
}
