/* Stand-in for Minecraft 1.21 (not the real game): only the members the NeoForge-version mixins shadow and target. */
package net.minecraft.client.renderer.block.model;

import java.util.List;

public class BlockModel {
    private final List<Object> elements;
    private final List<ItemOverride> overrides;

    public BlockModel(List<Object> elements, List<ItemOverride> overrides) {
        this.elements = elements;
        this.overrides = overrides;
    }
}
