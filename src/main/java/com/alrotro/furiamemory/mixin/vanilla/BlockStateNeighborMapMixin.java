/*
 * Intercepts each populateNeighbours call made while a StateDefinition is being built. The first
 * intercepted call tries once to install a FastStateTable over every state holder. If that
 * succeeds, the per-state populateNeighbours call is skipped for all states; otherwise each call
 * is forwarded unchanged.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.optimization.FastStateTable;

import java.util.Collection;
import java.util.Map;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(StateDefinition.class)
public abstract class BlockStateNeighborMapMixin {
    @Unique
    private boolean furia$neighborMapAttempted;

    @Unique
    private boolean furia$neighborMapInstalled;

    @Redirect(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/StateHolder;populateNeighbours(Ljava/util/Map;)V")
    )
    private void furia$replacePerStateNeighborTables(StateHolder<?, ?> state, Map<Map<Property<?>, Comparable<?>>, ?> statesByValues) {
        // The redirect fires once per state, but the attempt flag limits the install to one try
        // per definition, and a failed install is not retried.
        if (!this.furia$neighborMapAttempted) {
            this.furia$neighborMapAttempted = true;
            Collection<? extends StateHolder<?, ?>> holders = (Collection<? extends StateHolder<?, ?>>) statesByValues.values();
            // The third argument is true unless CompatPolicy has yielded the BLOCKSTATE_PROPERTIES
            // feature.
            this.furia$neighborMapInstalled = FastStateTable.tryInstall(holders, true,
                !CompatPolicy.isYielded(CompatPolicy.Feature.BLOCKSTATE_PROPERTIES));
        }
        if (!this.furia$neighborMapInstalled) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            StateHolder rawState = state;
            rawState.m_61133_(statesByValues);
        }
    }
}
