/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

/** NbtString: equal by value. */
public class class_2519 implements class_2520 {
    private final String field_11580;

    private class_2519(String value) {
        this.field_11580 = value;
    }

    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2519 string && string.field_11580.equals(field_11580);
    }

    @Override
    public int hashCode() {
        return field_11580.hashCode();
    }
}
