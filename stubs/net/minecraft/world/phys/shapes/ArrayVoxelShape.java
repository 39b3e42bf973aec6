/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

public class ArrayVoxelShape extends VoxelShape {
    private final DoubleList f_82563_;
    private final DoubleList f_82564_;
    private final DoubleList f_82565_;

    public ArrayVoxelShape(DiscreteVoxelShape shape, DoubleList xs, DoubleList ys, DoubleList zs) {
        super(shape);
        this.f_82563_ = xs;
        this.f_82564_ = ys;
        this.f_82565_ = zs;
    }
}
