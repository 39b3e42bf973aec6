/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.phys.shapes;

public class SubShape extends DiscreteVoxelShape {
    private final DiscreteVoxelShape f_83182_;
    private final int f_83183_;
    private final int f_83184_;
    private final int f_83185_;
    private final int f_83186_;
    private final int f_83187_;
    private final int f_83188_;

    protected SubShape(DiscreteVoxelShape parent, int startX, int startY, int startZ, int endX, int endY, int endZ) {
        super(endX - startX, endY - startY, endZ - startZ);
        this.f_83182_ = parent;
        this.f_83183_ = startX;
        this.f_83184_ = startY;
        this.f_83185_ = startZ;
        this.f_83186_ = endX;
        this.f_83187_ = endY;
        this.f_83188_ = endZ;
    }
}
