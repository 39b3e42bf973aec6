/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.lighting;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

/** Holds the sky and block light layers of each section, by section position. */
public class LevelLightEngine {
    private final int minLightSection;
    private final int lightSectionCount;
    private final Map<LightLayer, StoredLayers> layers = new EnumMap<>(LightLayer.class);

    public LevelLightEngine(int minLightSection, int lightSectionCount) {
        this.minLightSection = minLightSection;
        this.lightSectionCount = lightSectionCount;
        for (LightLayer layer : LightLayer.values()) layers.put(layer, new StoredLayers());
    }

    /** getMinLightSection() */
    public int m_164447_() {
        return minLightSection;
    }

    /** getLightSectionCount() */
    public int m_164446_() {
        return lightSectionCount;
    }

    /** getLayerListener(LightLayer) */
    public LayerLightEventListener m_75814_(LightLayer layer) {
        return layers.get(layer);
    }

    /** queueSectionData(LightLayer, SectionPos, DataLayer): what the chunk packets hand the client. */
    public void m_284126_(LightLayer layer, SectionPos pos, DataLayer data) {
        layers.get(layer).byPos.put(pos, data);
    }

    static final class StoredLayers implements LayerLightEventListener {
        private final Map<SectionPos, DataLayer> byPos = new HashMap<>();

        @Override
        public DataLayer m_8079_(SectionPos pos) {
            return byPos.get(pos);
        }
    }
}
