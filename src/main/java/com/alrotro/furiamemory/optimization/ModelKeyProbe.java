package com.alrotro.furiamemory.optimization;

import java.util.ArrayList;
import java.util.List;

// An exact ArrayList is returned as it is; any other list is copied with List.copyOf.
public final class ModelKeyProbe {

    private ModelKeyProbe() {
    }

    /**
     * Only the exact ArrayList class passes through; subclasses are copied. List.copyOf throws on
     * a null list or null elements.
     */
    public static <T> List<T> prepare(final List<T> values) {
        return values != null && values.getClass() == ArrayList.class
                ? values
                : List.copyOf(values);
    }
}
