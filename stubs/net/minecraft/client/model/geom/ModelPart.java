/* Stand-in for Minecraft 26.x (not the real game): only the members this mod reaches (port.Guard checks the constructor). */
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

public class ModelPart {
    private final List<?> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<?> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }
}
