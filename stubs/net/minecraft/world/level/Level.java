/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level {
    private final ResourceKey<Level> dimension;
    private final LevelLightEngine lightEngine;

    protected Level(ResourceKey<Level> dimension, LevelLightEngine lightEngine) {
        this.dimension = dimension;
        this.lightEngine = lightEngine;
    }

    /** dimension() */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getLightEngine() */
    public LevelLightEngine m_5518_() {
        return lightEngine;
    }
}
