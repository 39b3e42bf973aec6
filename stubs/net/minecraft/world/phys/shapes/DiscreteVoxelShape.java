/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.phys.shapes;

public abstract class DiscreteVoxelShape {
    protected final int f_82781_;
    protected final int f_82782_;
    protected final int f_82783_;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.f_82781_ = xSize;
        this.f_82782_ = ySize;
        this.f_82783_ = zSize;
    }
}
