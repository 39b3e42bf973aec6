/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import java.util.stream.LongStream;

/** PalettedContainer: palette values and the storage of palette indexes; serialize packs them. */
public class class_2841<T> implements class_7522<T> {
    private final List<T> palette;
    private final class_6490 storage;

    public class_2841(List<T> palette, class_6490 storage) {
        this.palette = palette;
        this.storage = storage;
    }

    /** serialize: re-indexes the values into a fresh palette and packs them at the smallest size. */
    public class_7522.class_6562<T> method_44345(class_2359<T> idList, class_6563 provider) {
        List<T> entries = new ArrayList<>();
        int size = provider.size();
        int[] indexes = new int[size];
        this.storage.method_39892(indexes);
        method_39894(indexes, id -> index(entries, palette.get(id)));
        int bits = provider.bits(idList, entries.size());
        Optional<LongStream> packed;
        if (bits != 0) {
            class_3508 array = new class_3508(bits, size, indexes);
            packed = Optional.of(Arrays.stream(array.method_15212()));
        } else {
            packed = Optional.empty();
        }
        return new class_7522.class_6562<>(entries, packed);
    }

    private static <T> int index(List<T> entries, T value) {
        int index = entries.indexOf(value);
        if (index < 0) {
            entries.add(value);
            index = entries.size() - 1;
        }
        return index;
    }

    /** applyEach: maps every value, calling the operator once per run of equal values. */
    private static void method_39894(int[] values, IntUnaryOperator applier) {
        int last = -1;
        int mapped = -1;
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            if (value != last) {
                last = value;
                mapped = applier.applyAsInt(value);
            }
            values[i] = mapped;
        }
    }

    /** PaletteProvider: container size from the edge bits; 0 bits for a single value, else 4 or more. */
    public static class class_6563 {
        private final int edgeBits;

        public class_6563(int edgeBits) {
            this.edgeBits = edgeBits;
        }

        public int size() {
            return 1 << edgeBits * 3;
        }

        public int bits(class_2359<?> idList, int entries) {
            return entries <= 1 ? 0 : Math.max(4, 32 - Integer.numberOfLeadingZeros(entries - 1));
        }
    }
}
