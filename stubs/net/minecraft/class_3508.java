/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** PackedIntegerArray: values of elementBits bits packed into longs, none spanning two longs. */
public class class_3508 implements class_6490 {
    private final long[] field_15631;
    private final int field_15633;
    private final int field_15630;

    public class_3508(int elementBits, int size, int[] values) {
        this.field_15633 = elementBits;
        this.field_15630 = size;
        int perLong = 64 / elementBits;
        field_15631 = new long[(size + perLong - 1) / perLong];
        for (int i = 0; i < size; i++) field_15631[i / perLong] |= (values[i] & ((1L << elementBits) - 1)) << (i % perLong * elementBits);
    }

    @Override
    public void method_39892(int[] out) {
        int perLong = 64 / field_15633;
        for (int i = 0; i < field_15630; i++) out[i] = (int) (field_15631[i / perLong] >>> (i % perLong * field_15633) & ((1L << field_15633) - 1));
    }

    public long[] method_15212() {
        return field_15631;
    }
}
