/* Stand-in for Minecraft 1.21 (not the real game): only the members RenderSelectionMixin's guard and RenderPatch reach. */
package net.minecraft.client.resources.model;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** A model chosen per position from a list; the seed stands in for the game's RandomSource. */
public class WeightedBakedModel implements BakedModel {
    private final List<BakedModel> list;

    public WeightedBakedModel(List<BakedModel> list) {
        this.list = list;
    }

    /** getQuads: the chosen model's quads, else none (map(...).orElse(emptyList()) on one line, the shape RenderPatch rewrites). */
    public List<BakedQuad> getQuads(BlockState state, Direction side, long seed) {
        return Optional.ofNullable(list.isEmpty() ? null : list.get((int) Math.floorMod(seed, (long) list.size()))).map(model -> model.getQuads(state, side, seed)).orElse(Collections.emptyList());
    }
}
