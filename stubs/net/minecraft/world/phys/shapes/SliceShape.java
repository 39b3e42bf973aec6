/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public class SliceShape extends VoxelShape {
    private final VoxelShape f_83168_;
    private final Direction.Axis f_83169_;

    public SliceShape(VoxelShape delegate, Direction.Axis axis, int index) {
        super(slice(delegate.f_83211_, axis, index));
        this.f_83168_ = delegate;
        this.f_83169_ = axis;
    }

    /** makeSlice: the one-cell-thick layer of the delegate's grid at index along axis. */
    private static DiscreteVoxelShape slice(DiscreteVoxelShape shape, Direction.Axis axis, int index) {
        int x = shape.f_82781_, y = shape.f_82782_, z = shape.f_82783_;
        return switch (axis) {
            case X -> new SubShape(shape, index, 0, 0, index + 1, y, z);
            case Y -> new SubShape(shape, 0, index, 0, x, index + 1, z);
            case Z -> new SubShape(shape, 0, 0, index, x, y, index + 1);
        };
    }
}
