/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** Builds every combination of the property values as one state, then lets each state populate its neighbours. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O f_61047_;
    private final ImmutableSortedMap<String, Property<?>> f_61048_;
    private final ImmutableList<S> f_61049_;

    /**
     * The game's constructor is protected, is reached through its Builder and also takes the
     * function that picks the default state; this one is public and takes no such function.
     */
    public StateDefinition(O owner, StateDefinition.Factory<O, S> factory, Map<String, Property<?>> properties) {
        this.f_61047_ = owner;
        this.f_61048_ = ImmutableSortedMap.copyOf(properties);
        List<List<Comparable<?>>> domains = new ArrayList<>();
        for (Property<?> property : f_61048_.values()) domains.add(List.copyOf(property.m_6908_()));
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new LinkedHashMap<>();
        List<S> states = new ArrayList<>();
        for (List<Comparable<?>> combination : Lists.cartesianProduct(domains)) {
            ImmutableMap.Builder<Property<?>, Comparable<?>> values = ImmutableMap.builder();
            int i = 0;
            for (Property<?> property : f_61048_.values()) values.put(property, combination.get(i++));
            ImmutableMap<Property<?>, Comparable<?>> map = values.build();
            S state = factory.create(owner, map);
            byValues.put(map, state);
            states.add(state);
        }
        for (S state : states) state.m_61133_(byValues);
        this.f_61049_ = ImmutableList.copyOf(states);
    }

    /** getPossibleStates */
    public ImmutableList<S> m_61056_() {
        return f_61049_;
    }

    /** getProperty */
    public Property<?> m_61081_(String name) {
        return f_61048_.get(name);
    }

    /** getOwner */
    public O m_61091_() {
        return f_61047_;
    }

    public interface Factory<O, S> {
        S create(O owner, ImmutableMap<Property<?>, Comparable<?>> values);
    }
}
