/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /** FULL */
    public static final ChunkStatus f_62326_ = new ChunkStatus();
}
