/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.List;

/** WeightedUnbakedModel: its variants. */
public class class_807 {
    public final List<Object> field_4294;

    public class_807(List<Object> variants) {
        this.field_4294 = variants;
    }
}
