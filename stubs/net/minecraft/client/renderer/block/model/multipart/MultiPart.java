/* Stand-in for Minecraft 1.21 (not the real game): only the members the NeoForge-version mixins shadow and target. */
package net.minecraft.client.renderer.block.model.multipart;

import java.util.List;

public class MultiPart {
    private final List<Object> selectors;

    public MultiPart(List<Object> selectors) {
        this.selectors = selectors;
    }
}
