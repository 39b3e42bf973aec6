/*
 * Adds to each StateHolder a FastStateTable reference and this holder's index in it, so property
 * changes can be resolved by table lookup instead of the vanilla neighbour table.
 * furia$installFastStateTable sets both, turns the fast path on and drops the vanilla table, and
 * may separately replace the property map with a compact one. While the fast path is on, setValue
 * and trySetValue are answered from the table before their vanilla bodies run, and
 * populateNeighbours is cancelled. Until installation, all three fall through to vanilla code.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.FastStateHolderAccess;
import com.alrotro.furiamemory.optimization.FastStateTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.Map;

import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StateHolder.class)
public abstract class StateHolderFastMapMixin<O, S> implements FastStateHolderAccess {
    /**
     * Used here only to name the owner in error messages.
     */
    @Shadow @Final protected O f_61112_;
    @Shadow private Table<Property<?>, Comparable<?>, S> f_61114_;
    @Shadow @Final @Mutable private ImmutableMap<Property<?>, Comparable<?>> f_61111_;

    @Unique private FastStateTable furia$fastStateTable;
    @Unique private int furia$fastStateIndex;
    @Unique private boolean furia$fastNeighborsEnabled;

    /**
     * The two effects are independent: with installNeighbors false the fast fields stay unset, and
     * the return value reports only whether the property map was replaced; a null
     * compactPropertyMap keeps the current map and returns false.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean furia$installFastStateTable(FastStateTable table,
                                               int stateIndex,
                                               boolean installNeighbors,
                                               ImmutableMap<Property<?>, Comparable<?>> compactPropertyMap) {
        if (installNeighbors) {
            this.furia$fastStateTable = table;
            this.furia$fastStateIndex = stateIndex;
            this.furia$fastNeighborsEnabled = true;
            // Neighbour lookups now go through the fast table, so the vanilla table is dropped.
            this.f_61114_ = null;
        }

        if (compactPropertyMap != null) {
            this.f_61111_ = compactPropertyMap;
            return true;
        }
        return false;
    }

    @Override
    public FastStateTable furia$getFastStateTable() {
        return this.furia$fastStateTable;
    }

    @Override
    public int furia$getFastStateIndex() {
        return this.furia$fastStateIndex;
    }

    @Inject(method = "setValue", at = @At("HEAD"), cancellable = true)
    private <T extends Comparable<T>, V extends T> void furia$setValue(Property<T> property, V value, CallbackInfoReturnable<S> cir) {
        FastStateTable table = this.furia$fastStateTable;
        if (table == null || !this.furia$fastNeighborsEnabled) {
            return;
        }

        // The current value is read from m_61148_ so an unknown property is rejected before the
        // table is consulted.
        Comparable<?> current = ((StateHolder<?, ?>) (Object) this).m_61148_().get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        }
        // Setting the value a state already has, such as 3 to 3, returns this same holder with no
        // table lookup.
        if (current.equals(value)) {
            cir.setReturnValue((S) (Object) this);
            return;
        }

        // The table returns null for a value the property does not allow, which becomes an
        // exception.
        S next = table.with(this.furia$fastStateIndex, property, value);
        if (next == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_ + ", it is not an allowed value");
        }
        cir.setReturnValue(next);
    }

    /**
     * Differs from furia$setValue only for an unknown property, which returns this holder
     * unchanged instead of throwing.
     */
    @Inject(method = "trySetValue", at = @At("HEAD"), cancellable = true)
    private <T extends Comparable<T>, V extends T> void furia$trySetValue(Property<T> property, V value, CallbackInfoReturnable<S> cir) {
        FastStateTable table = this.furia$fastStateTable;
        if (table == null || !this.furia$fastNeighborsEnabled) {
            return;
        }

        Comparable<?> current = ((StateHolder<?, ?>) (Object) this).m_61148_().get(property);
        if (current == null || current.equals(value)) {
            cir.setReturnValue((S) (Object) this);
            return;
        }

        S next = table.with(this.furia$fastStateIndex, property, value);
        if (next == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_ + ", it is not an allowed value");
        }
        cir.setReturnValue(next);
    }

    @Inject(method = "populateNeighbours", at = @At("HEAD"), cancellable = true)
    private void furia$skipVanillaNeighborRebuild(Map<Map<Property<?>, Comparable<?>>, S> neighbors, CallbackInfo ci) {
        // Building the vanilla neighbour map is skipped because setValue and trySetValue no longer
        // read it.
        if (this.furia$fastNeighborsEnabled) {
            ci.cancel();
        }
    }
}
