/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/** DefaultedList: a fixed-size list backed by field_11115. */
public class class_2371<E> extends AbstractList<E> {
    public final List<E> field_11115;
    private final E field_11114;

    protected class_2371(List<E> delegate, E initialElement) {
        this.field_11115 = delegate;
        this.field_11114 = initialElement;
    }

    @SuppressWarnings("unchecked")
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        Object[] values = new Object[size];
        Arrays.fill(values, defaultValue);
        return new class_2371<>((List<E>) Arrays.asList(values), defaultValue);
    }

    @Override
    public E get(int index) {
        return field_11115.get(index);
    }

    @Override
    public E set(int index, E value) {
        return field_11115.set(index, value);
    }

    @Override
    public int size() {
        return field_11115.size();
    }
}
