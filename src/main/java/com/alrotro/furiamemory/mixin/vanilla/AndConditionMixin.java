/*
 * Replaces AndCondition's predicate-building method. Each child condition builds its own predicate
 * for the given state definition, and the collected list goes to ClientMemoryOptimizations.combine
 * with the flag true. OrConditionMixin runs the same loop with false. Priority 2000 orders this
 * mixin against others that target the same class.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.client.ClientMemoryOptimizations;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.AndCondition;
import net.minecraft.client.renderer.block.model.multipart.Condition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = AndCondition.class, priority = 2000)
public abstract class AndConditionMixin {
    @Shadow
    @Final
    private Iterable<? extends Condition> f_111908_;

    @Overwrite
    public Predicate<BlockState> m_7289_(StateDefinition<Block, BlockState> definition) {
        // The mark is set before any child is asked, so it stays set even if a child throws.
        ClientMemoryOptimizations.markPredicatesApplied();
        List<Predicate<BlockState>> predicates = new ArrayList<>();
        for (Condition condition : f_111908_) {
            predicates.add(condition.m_7289_(definition));
        }
        return ClientMemoryOptimizations.combine(predicates, true);
    }
}
