/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.List;
import java.util.Map;

/** BasicBakedModel: quads and quads per face. */
public class class_1093 {
    public final List<Object> field_5411;
    public final Map<Object, List<Object>> field_5414;

    public class_1093(List<Object> quads, Map<Object, List<Object>> faceQuads) {
        this.field_5411 = quads;
        this.field_5414 = faceQuads;
    }
}
