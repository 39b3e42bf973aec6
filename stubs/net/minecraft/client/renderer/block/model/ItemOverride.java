/* Stand-in for Minecraft 1.21 (not the real game): only the members the NeoForge-version mixins shadow and target. */
package net.minecraft.client.renderer.block.model;

import java.util.List;

public class ItemOverride {
    private final List<Object> predicates;

    public ItemOverride(List<Object> predicates) {
        this.predicates = predicates;
    }
}
