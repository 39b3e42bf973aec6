/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    /** getQuads (Mojang, 1.21; the seed stands in for RandomSource): a model without quads of its own has none. */
    default List<BakedQuad> getQuads(BlockState state, Direction side, long seed) {
        return List.of();
    }
}
