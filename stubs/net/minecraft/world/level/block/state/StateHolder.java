/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.block.state;

import com.google.common.collect.ArrayTable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final ImmutableMap<Property<?>, Comparable<?>> f_61111_;
    private Table<Property<?>, Comparable<?>, S> f_61114_;
    /** neighbours (Mojang spelling, 1.21): the table populateNeighbours builds */
    private Table<Property<?>, Comparable<?>, S> neighbours;

    protected StateHolder(O owner, ImmutableMap<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.f_61111_ = values;
    }

    /** getValues */
    public ImmutableMap<Property<?>, Comparable<?>> m_61148_() {
        return f_61111_;
    }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = f_61111_.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        // The game casts through the property's value class, which fails here on a wrong type;
        // this unchecked cast leaves any failure to the caller.
        @SuppressWarnings("unchecked") T result = (T) value;
        return result;
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        Comparable<?> current = f_61111_.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        if (current.equals(value)) return self();
        S next = f_61114_.get(property, value);
        if (next == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_ + ", it is not an allowed value");
        return next;
    }

    /** trySetValue */
    public <T extends Comparable<T>, V extends T> S m_263224_(Property<T> property, V value) {
        Comparable<?> current = f_61111_.get(property);
        return current == null || current.equals(value) ? self() : m_61124_(property, value);
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    /** populateNeighbours */
    public void m_61133_(Map<Map<Property<?>, Comparable<?>>, S> statesByValues) {
        if (f_61114_ != null) throw new IllegalStateException();
        Table<Property<?>, Comparable<?>, S> table = HashBasedTable.create();
        for (Map.Entry<Property<?>, Comparable<?>> entry : f_61111_.entrySet()) {
            Property<?> property = entry.getKey();
            for (Comparable<?> value : property.m_6908_()) {
                if (value.equals(entry.getValue())) continue;
                Map<Property<?>, Comparable<?>> neighbour = new HashMap<>(f_61111_);
                neighbour.put(property, value);
                table.put(property, value, statesByValues.get(neighbour));
            }
        }
        f_61114_ = table.isEmpty() ? table : ArrayTable.create(table);
    }

    /** populateNeighbours (Mojang spelling, 1.21) */
    public void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> statesByValues) {
        m_61133_(statesByValues);
        neighbours = f_61114_;
    }

    @Override
    public String toString() {
        // The game prints owner[name=value,...] and leaves out the brackets when there are no
        // properties; this prints the map's own form, owner{name=value, ...}.
        return f_61112_ + "" + f_61111_;
    }
}
