/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.List;

/** NbtList over its element list. */
public class class_2499 implements class_2520 {
    public final List<class_2520> field_11550;
    private final byte field_11551;

    public class_2499(List<class_2520> elements, byte type) {
        this.field_11550 = elements;
        this.field_11551 = type;
    }
}
