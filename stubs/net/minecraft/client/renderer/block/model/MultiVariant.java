/* Stand-in for Minecraft 1.21 (not the real game): only the members the NeoForge-version mixins shadow and target. */
package net.minecraft.client.renderer.block.model;

import java.util.List;

public class MultiVariant {
    private final List<Object> variants;

    public MultiVariant(List<Object> variants) {
        this.variants = variants;
    }
}
