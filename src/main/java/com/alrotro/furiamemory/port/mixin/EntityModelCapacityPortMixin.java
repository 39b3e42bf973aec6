/*
 * Hooks the end of the model part constructor that takes a cuboid list and a child map, and passes
 * the cuboid list to PortPools.trim.
 */
package com.alrotro.furiamemory.port.mixin;

import com.alrotro.furiamemory.optimization.PortPools;

import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.model.geom.ModelPart", remap = false)
public abstract class EntityModelCapacityPortMixin {
    @Inject(method="<init>(Ljava/util/List;Ljava/util/Map;)V", at=@At("RETURN"), remap=false, require=0)
    private void furia$compactPort(List<?> cuboids, Map<String,?> children, CallbackInfo callback) {
        // Runtime and linkage failures are swallowed, so the part is still built unchanged;
        // require=0 lets a missing constructor pass silently.
        try { PortPools.trim(cuboids); } catch (RuntimeException | LinkageError ignored) {}
    }
}
