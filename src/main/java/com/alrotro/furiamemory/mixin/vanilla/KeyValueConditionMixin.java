/*
 * Replaces KeyValueCondition's predicate method. After marking the predicate optimizations as
 * used, it hands the state definition, the two string fields and the static Splitter to
 * ClientMemoryOptimizations.keyValuePredicate and returns that result unchanged. Priority 2000
 * matches the And and Or condition mixins.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.client.ClientMemoryOptimizations;
import com.google.common.base.Splitter;

import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.KeyValueCondition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = KeyValueCondition.class, priority = 2000)
public abstract class KeyValueConditionMixin {
    @Shadow
    @Final
    private String f_111935_;

    @Shadow
    @Final
    private String f_111936_;

    @Shadow
    @Final
    private static Splitter f_111934_;

    @Overwrite
    public Predicate<BlockState> m_7289_(StateDefinition<Block, BlockState> definition) {
        ClientMemoryOptimizations.markPredicatesApplied();
        // No parsing happens here; both strings reach keyValuePredicate as stored.
        return ClientMemoryOptimizations.keyValuePredicate(definition, this.f_111935_, this.f_111936_, f_111934_);
    }
}
