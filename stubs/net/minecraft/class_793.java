/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.List;

/** JsonUnbakedModel: elements and overrides. */
public class class_793 {
    public final List<Object> field_4245;
    public final List<Object> field_4255;

    public class_793(List<Object> elements, List<Object> overrides) {
        this.field_4245 = elements;
        this.field_4255 = overrides;
    }
}
