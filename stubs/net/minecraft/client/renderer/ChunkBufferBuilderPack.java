/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Has the shape compat/ChunkBufferTransform rewrites: one builder per chunk layer, collected with toMap in the constructor. */
public class ChunkBufferBuilderPack {
    private final Map<RenderType, BufferBuilder> f_108836_ = RenderType.m_110506_().stream()
            .collect(Collectors.toMap(Function.identity(), type -> new BufferBuilder(type.m_110507_())));

    /** builder */
    public BufferBuilder m_108839_(RenderType type) {
        return this.f_108836_.get(type);
    }

    /** clearAll */
    public void m_108838_() {
        this.f_108836_.values().forEach(BufferBuilder::m_85729_);
    }

    /** discardAll */
    public void m_108841_() {
        this.f_108836_.values().forEach(BufferBuilder::m_85730_);
    }
}
