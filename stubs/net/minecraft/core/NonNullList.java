/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> f_122773_;
    private final E f_122774_;
    /** list (Mojang spelling, 1.21), the same list */
    private final List<E> list;

    protected NonNullList(List<E> list, E defaultValue) {
        this.f_122773_ = list;
        this.list = list;
        this.f_122774_ = defaultValue;
    }

    /** withSize */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        Object[] values = new Object[size];
        Arrays.fill(values, defaultValue);
        return new NonNullList<>(Arrays.asList((E[]) values), defaultValue);
    }

    /** withSize (Mojang spelling, 1.21) */
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        return m_122780_(size, defaultValue);
    }

    @Override
    public E get(int index) {
        return f_122773_.get(index);
    }

    @Override
    public int size() {
        return f_122773_.size();
    }
}
