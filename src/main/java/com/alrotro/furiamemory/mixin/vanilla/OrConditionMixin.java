/*
 * Replaces OrCondition's predicate-building method. Each child condition builds a predicate for
 * the state definition, and the list goes to ClientMemoryOptimizations.combine with the flag
 * false. AndConditionMixin runs the same loop with true. Priority 2000 orders this mixin against
 * others on the same class.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.client.ClientMemoryOptimizations;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.Condition;
import net.minecraft.client.renderer.block.model.multipart.OrCondition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = OrCondition.class, priority = 2000)
public abstract class OrConditionMixin {
    @Shadow
    @Final
    private Iterable<? extends Condition> f_112001_;

    @Overwrite
    public Predicate<BlockState> m_7289_(StateDefinition<Block, BlockState> definition) {
        // The mark is set before any child is asked, so it stays set even if a child throws.
        ClientMemoryOptimizations.markPredicatesApplied();
        List<Predicate<BlockState>> predicates = new ArrayList<>();
        for (Condition condition : f_112001_) {
            predicates.add(condition.m_7289_(definition));
        }
        return ClientMemoryOptimizations.combine(predicates, false);
    }
}
