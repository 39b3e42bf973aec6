/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** getDataLayerData(SectionPos): null where the section has no layer. */
    DataLayer m_8079_(SectionPos pos);
}
