/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import com.google.common.collect.ArrayTable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.Map;

/** State: its property values and, once createWithTable ran, the neighbour table. */
public class class_2688 {
    public final ImmutableMap<Object, Comparable<?>> field_24738;
    public Table<Object, Comparable<?>, class_2688> field_24741;

    public class_2688(ImmutableMap<Object, Comparable<?>> entries) {
        this.field_24738 = entries;
    }

    /**
     * createWithTable: for each property and each value, the state that differs from this one in
     * that property only.
     */
    public void method_28496(Map<Map<Object, Comparable<?>>, class_2688> states) {
        Table<Object, Comparable<?>, class_2688> table = HashBasedTable.create();
        for (Map.Entry<Map<Object, Comparable<?>>, class_2688> other : states.entrySet())
            for (Object property : field_24738.keySet()) {
                Map<Object, Comparable<?>> wanted = new java.util.HashMap<>(field_24738);
                wanted.put(property, other.getKey().get(property));
                if (wanted.equals(other.getKey()) && other.getValue() != this) table.put(property, other.getKey().get(property), other.getValue());
            }
        field_24741 = table.isEmpty() ? table : ArrayTable.create(table);
    }
}
