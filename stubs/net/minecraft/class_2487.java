/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** NbtCompound over its entry map. */
public class class_2487 implements class_2520 {
    public final Map<String, class_2520> field_11515;

    public class_2487(Map<String, class_2520> entries) {
        this.field_11515 = entries;
    }

    public class_2487() {
        this(new HashMap<>());
    }

    public class_2520 method_10566(String key, class_2520 element) {
        return field_11515.put(key, element);
    }
}
