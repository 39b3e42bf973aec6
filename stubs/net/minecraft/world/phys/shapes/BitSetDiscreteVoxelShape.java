/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet f_82580_;
    private int f_82581_;
    private int f_82582_;
    private int f_82583_;
    private int f_82584_;
    private int f_82585_;
    private int f_82586_;

    /** A grid of the given size with the box [min, max) filled. */
    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        super(xSize, ySize, zSize);
        this.f_82580_ = new BitSet(xSize * ySize * zSize);
        for (int x = minX; x < maxX; x++)
            for (int y = minY; y < maxY; y++)
                for (int z = minZ; z < maxZ; z++) f_82580_.set((x * ySize + y) * zSize + z);
        this.f_82581_ = minX;
        this.f_82582_ = minY;
        this.f_82583_ = minZ;
        this.f_82584_ = maxX;
        this.f_82585_ = maxY;
        this.f_82586_ = maxZ;
    }
}
