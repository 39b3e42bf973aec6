/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.renderer.block.model.multipart;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public interface Condition {
    /** getPredicate */
    Predicate<BlockState> m_7289_(StateDefinition<Block, BlockState> definition);
}
