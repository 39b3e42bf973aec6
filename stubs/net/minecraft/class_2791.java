/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.HashMap;
import java.util.Map;

/** Chunk: its per-chunk maps and the post-processing lists. */
public class class_2791 {
    public Map<Object, Object> field_34552 = new HashMap<>();
    public Map<Object, Object> field_34553 = new HashMap<>();
    public Map<class_2338, class_2487> field_34542 = new HashMap<>();
    public Map<class_2338, Object> field_34543 = new Object2ObjectOpenHashMap<>();

    public static ShortList method_12026(ShortList[] lists, int index) {
        if (lists[index] == null) lists[index] = new ShortArrayList();
        return lists[index];
    }
}
