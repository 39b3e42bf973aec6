/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import java.util.stream.LongStream;

import net.minecraft.core.IdMap;
import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;

/**
 * pack() has the shape compat/SectionPackTransform rewrites: one new int[size] that goes only into
 * BitStorage.unpack, the static swapPalette and the SimpleBitStorage constructor, with no loop in pack itself.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final List<T> palette;
    private final BitStorage storage;

    public PalettedContainer(List<T> palette, BitStorage storage) {
        this.palette = palette;
        this.storage = storage;
    }

    /** pack: the palette reduced to the values in use, in order of first appearance, and the storage repacked for it. */
    public PalettedContainerRO.PackedData<T> m_188064_(IdMap<T> registry, PalettedContainer.Strategy strategy) {
        List<T> entries = new ArrayList<>();
        int size = strategy.m_188144_();
        int[] ids = new int[size];
        this.storage.m_197970_(ids);
        m_198189_(ids, id -> idFor(entries, this.palette.get(id)));
        int bits = strategy.m_188151_(registry, entries.size());
        Optional<LongStream> data;
        if (bits != 0) {
            SimpleBitStorage packed = new SimpleBitStorage(bits, size, ids);
            data = Optional.of(Arrays.stream(packed.m_13513_()));
        } else {
            data = Optional.empty();
        }
        return new PalettedContainerRO.PackedData<>(entries, data);
    }

    /** pack (Mojang spelling, 1.21): the same work; placed after m_188064_ so the transform meets the body first. */
    public PalettedContainerRO.PackedData<T> pack(IdMap<T> registry, PalettedContainer.Strategy strategy) {
        return m_188064_(registry, strategy);
    }

    private static <T> int idFor(List<T> entries, T value) {
        int id = entries.indexOf(value);
        if (id < 0) {
            id = entries.size();
            entries.add(value);
        }
        return id;
    }

    /** swapPalette: maps each id, reusing the last answer for runs of equal ids. */
    private static void m_198189_(int[] ids, IntUnaryOperator mapping) {
        int last = -1;
        int mapped = -1;
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (id != last) {
                last = id;
                mapped = mapping.applyAsInt(id);
            }
            ids[i] = mapped;
        }
    }

    public static class Strategy {
        private final int sizeBits;

        protected Strategy(int sizeBits) {
            this.sizeBits = sizeBits;
        }

        /** size */
        public int m_188144_() {
            return 1 << sizeBits * 3;
        }

        /** calculateBitsForSerialization: none for a single value, else at least 4. */
        public <A> int m_188151_(IdMap<A> registry, int paletteSize) {
            int bits = paletteSize <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
            return bits == 0 ? 0 : Math.max(4, bits);
        }
    }
}
