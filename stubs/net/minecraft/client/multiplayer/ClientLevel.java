/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientLevel(ResourceKey<Level> dimension, LevelLightEngine lightEngine) {
        super(dimension, lightEngine);
    }

    /** getChunkSource() */
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }
}
