/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.renderer.block.model.multipart;

import com.google.common.collect.Streams;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class AndCondition implements Condition {
    private final Iterable<? extends Condition> f_111908_;

    public AndCondition(Iterable<? extends Condition> conditions) {
        this.f_111908_ = conditions;
    }

    @Override
    public Predicate<BlockState> m_7289_(StateDefinition<Block, BlockState> definition) {
        List<Predicate<BlockState>> predicates = Streams.stream(f_111908_).map(c -> c.m_7289_(definition)).collect(Collectors.toList());
        return state -> predicates.stream().allMatch(p -> p.test(state));
    }
}
