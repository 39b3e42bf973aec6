/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** StructureTemplate: its palettes and entity list, filled by readNbt. */
public class class_3499 {
    public final List<class_5162> field_15586 = new ArrayList<>();
    public final List<class_2487> field_15589 = new ArrayList<>();

    /** readNbt: one palette of block infos and the entity compounds. */
    public void method_15183(List<class_3501> blocks, List<class_2487> entities) {
        field_15586.clear();
        field_15589.clear();
        field_15586.add(new class_5162(blocks));
        field_15589.addAll(entities);
    }

    public static class class_5162 {
        public final List<class_3501> field_23913;

        public class_5162(List<class_3501> infos) {
            this.field_23913 = infos;
        }
    }

    public record class_3501(class_2338 pos, class_2680 state, class_2487 nbt) {
    }
}
