/*
 * Once a StateDefinition's constructor finishes, installs a FastStateTable over its states. It
 * does nothing if the BLOCKSTATE_PROPERTIES feature is tripped or yielded, or if a table is
 * already present. Only the first state is checked, and it stands for the whole definition: if it
 * already carries a table, nothing is installed again. Any runtime or linkage failure trips the
 * feature's failsafe, so later definitions skip this hook.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.FastStateHolderAccess;
import com.alrotro.furiamemory.optimization.FastStateTable;

import java.util.Collection;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StateDefinition.class)
public abstract class BlockStatePropertyMapMixin {
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void furia$compactPropertyMaps(CallbackInfo ci) {
        if (FuriaFailsafe.isTripped(CompatPolicy.Feature.BLOCKSTATE_PROPERTIES)) {
            return;
        }
        if (CompatPolicy.isYielded(CompatPolicy.Feature.BLOCKSTATE_PROPERTIES)) {
            return;
        }
        try {
            StateDefinition<?, ?> definition = (StateDefinition<?, ?>) (Object) this;
            Collection<? extends StateHolder<?, ?>> states = definition.m_61056_();
            // A definition with no states has nothing to compact, and returning early keeps
            // iterator().next() below from throwing.
            if (states.isEmpty()) {
                return;
            }
            StateHolder<?, ?> first = states.iterator().next();
            if (first instanceof FastStateHolderAccess access && access.furia$getFastStateTable() != null) {
                return;
            }
            // Unlike the neighbour redirect, this call always passes true as its third argument,
            // because the yield state was already checked above.
            FastStateTable.tryInstall(states, false, true);
        } catch (RuntimeException | LinkageError failure) {
            FuriaFailsafe.trip(CompatPolicy.Feature.BLOCKSTATE_PROPERTIES, failure);
        }
    }
}
