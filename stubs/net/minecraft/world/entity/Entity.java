/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class Entity {
    private BlockPos position;

    public Entity(BlockPos position) {
        this.position = position;
    }

    /** blockPosition() */
    public BlockPos m_20183_() {
        return position;
    }
}
