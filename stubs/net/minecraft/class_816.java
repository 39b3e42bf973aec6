/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.List;

/** MultipartUnbakedModel: its components. */
public class class_816 {
    public final List<Object> field_4330;

    public class_816(List<Object> components) {
        this.field_4330 = components;
    }
}
