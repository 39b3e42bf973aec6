/*
 * After each block state cache is built from its BlockState, replaces its face-sturdiness array
 * with the array PortPools.faces returns for it.
 */
package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.optimization.PortPools;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase$Cache", remap = false)
public abstract class FaceCachePortMixin {
    /**
     * Mutable lifts the final restriction so the injected hook can reassign this array after
     * construction.
     */
    @Shadow(remap=false) @Final @Mutable private boolean[] faceSturdy;

    @Inject(method="<init>(Lnet/minecraft/world/level/block/state/BlockState;)V", at=@At("RETURN"), remap=false, require=0)
    private void furia$compactPort(CallbackInfo callback) {
        // If faces throws, the assignment never runs and the array set by the constructor stays.
        try { this.faceSturdy = PortPools.faces(this.faceSturdy); } catch (RuntimeException | LinkageError ignored) {}
    }
}
