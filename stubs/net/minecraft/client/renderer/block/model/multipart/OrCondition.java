/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.renderer.block.model.multipart;

import com.google.common.collect.Streams;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class OrCondition implements Condition {
    private final Iterable<? extends Condition> f_112001_;

    public OrCondition(Iterable<? extends Condition> conditions) {
        this.f_112001_ = conditions;
    }

    @Override
    public Predicate<BlockState> m_7289_(StateDefinition<Block, BlockState> definition) {
        List<Predicate<BlockState>> predicates = Streams.stream(f_112001_).map(c -> c.m_7289_(definition)).collect(Collectors.toList());
        return state -> predicates.stream().anyMatch(p -> p.test(state));
    }
}
