/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.List;

/** ModelOverrideList: its overrides. */
public class class_799 {
    public final List<Object> field_4269;

    public class_799(List<Object> overrides) {
        this.field_4269 = overrides;
    }
}
