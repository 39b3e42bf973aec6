/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.resources.model;

import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

import org.apache.commons.lang3.tuple.Pair;

/**
 * getQuads stays the interface's empty default here, while the game's merges the quads of every
 * matching selector.
 */
public class MultiPartBakedModel implements BakedModel {
    private final List<Pair<Predicate<BlockState>, BakedModel>> f_119459_;
    private final Map<BlockState, BitSet> f_119460_ = new IdentityHashMap<>();

    public MultiPartBakedModel(List<Pair<Predicate<BlockState>, BakedModel>> selectors) {
        this.f_119459_ = selectors;
    }
}
