/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** ChunkNibbleArray: 2048 bytes of 4-bit light values, or only a default value. */
public class class_2804 {
    protected byte[] field_12783;
    private final int defaultValue;

    public class_2804(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public class_2804(byte[] bytes) {
        this.defaultValue = 0;
        this.field_12783 = bytes;
    }

    public class_2804 method_12144() {
        return field_12783 == null ? new class_2804(defaultValue) : new class_2804(field_12783.clone());
    }
}
