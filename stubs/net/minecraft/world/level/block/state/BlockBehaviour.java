/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, ImmutableMap<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        /** The per-state shape cache BlockStateShapeDedupMixin works on. */
        public static class Cache {
            protected final VoxelShape f_60842_;
            final VoxelShape[] f_60849_;
            private final boolean[] f_60850_;

            /** faceSturdy (Mojang, 26.x): the same array as f_60850_. */
            private final boolean[] faceSturdy;

            /** Cache(BlockState) (26.x): no shapes are computed; every face reads as not sturdy. */
            public Cache(BlockState state) {
                this(null, null, new boolean[6]);
            }

            public Cache(VoxelShape collisionShape, VoxelShape[] occlusionShapes, boolean[] faceSturdy) {
                this.f_60842_ = collisionShape;
                this.f_60849_ = occlusionShapes;
                this.f_60850_ = faceSturdy;
                this.faceSturdy = faceSturdy;
            }
        }
    }
}
