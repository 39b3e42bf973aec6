/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Holds only a name and a buffer size. The real RenderType also carries a vertex format, a draw
 * mode and the render state it sets up and clears.
 */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid", 2097152);
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped", 131072);
    private static final RenderType CUTOUT = new RenderType("cutout", 131072);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", 262144);
    private static final RenderType TRIPWIRE = new RenderType("tripwire", 262144);
    private final String name;
    private final int bufferSize;

    protected RenderType(String name, int bufferSize) {
        this.name = name;
        this.bufferSize = bufferSize;
    }

    /** chunkBufferLayers */
    public static List<RenderType> m_110506_() {
        return ImmutableList.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);
    }

    /** bufferSize */
    public int m_110507_() {
        return bufferSize;
    }

    @Override
    public String toString() {
        return name;
    }
}
