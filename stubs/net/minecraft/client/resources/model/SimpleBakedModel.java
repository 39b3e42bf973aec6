/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

public class SimpleBakedModel implements BakedModel {
    protected final List<BakedQuad> f_119480_;
    protected final Map<Direction, List<BakedQuad>> f_119481_;
    /** unculledFaces and culledFaces (Mojang spellings, 1.21), the same collections */
    protected final List<BakedQuad> unculledFaces;
    protected final Map<Direction, List<BakedQuad>> culledFaces;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces) {
        this.f_119480_ = unculledFaces;
        this.f_119481_ = culledFaces;
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
    }
}
