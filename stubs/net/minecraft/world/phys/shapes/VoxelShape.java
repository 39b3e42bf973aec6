/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
    protected final DiscreteVoxelShape f_83211_;
    private VoxelShape[] f_83212_;

    VoxelShape(DiscreteVoxelShape shape) {
        this.f_83211_ = shape;
    }
}
