/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;

/** WeightedBakedModel: getQuads picks one of its models by the random and asks it for quads. */
public class class_1097 {
    public final List<class_1093> field_5433;

    public class_1097(List<class_1093> models) {
        this.field_5433 = models;
    }

    public List<Object> method_4707(class_2680 state, Object face, Random random) {
        Optional<class_1093> picked = field_5433.isEmpty() ? Optional.empty() : Optional.of(field_5433.get(Math.floorMod(random.nextInt(), field_5433.size())));
        return picked.map(model -> face == null ? model.field_5411 : model.field_5414.get(face)).orElse(Collections.emptyList());
    }
}
