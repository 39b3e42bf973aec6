/*
 * Once a block state property's (String, Class) constructor returns, replaces its name field with
 * the string PortPools.name returns for it.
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

@Mixin(targets = "net.minecraft.world.level.block.state.properties.Property", remap = false)
public abstract class PropertyNamePortMixin {
    /**
     * Declared mutable so the final name can be overwritten after the constructor has set it.
     */
    @Shadow(remap=false) @Final @Mutable private String name;

    @Inject(method="<init>(Ljava/lang/String;Ljava/lang/Class;)V", at=@At("RETURN"), remap=false, require=0)
    private void furia$compactPort(CallbackInfo callback) {
        // A failure leaves the name from the constructor untouched.
        try { this.name = PortPools.name(this.name); } catch (RuntimeException | LinkageError ignored) {}
    }
}
