/*
 * When WorldMemory.dfuEnabled() is true, DataFixerBuilder.buildOptimized is cut short and the
 * caller gets the result of buildUnoptimized() instead. In that case the schema set and the
 * executor go unused. If buildUnoptimized() throws, no return value is set and the original
 * optimized build goes on. A failure while checking dfuEnabled is reported to PortGuard and sets a
 * static flag that turns the hook off for later calls.
 */
package com.alrotro.furiamemory.fabricport.worldmixins;

import com.alrotro.furiamemory.fabricport.worldmemory.WorldMemory;
import com.alrotro.furiamemory.portguard.PortGuard;
import com.mojang.datafixers.DataFixer;

import java.util.Set;
import java.util.concurrent.Executor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.mojang.datafixers.DataFixerBuilder", remap = false)
public abstract class LazyDataFixerMixin {
    @Unique
    private static volatile boolean furia$runtimeFailed;


    @Shadow(remap = false)
    public abstract DataFixer buildUnoptimized();

    /**
     * With require = 0, loading still goes ahead if this method signature is not found in the
     * target.
     */
    @Inject(
        method = "buildOptimized(Ljava/util/Set;Ljava/util/concurrent/Executor;)Lcom/mojang/datafixers/DataFixer;",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void furia$defer(
        final Set schemas,
        final Executor executor,
        final CallbackInfoReturnable<DataFixer> result
    ) {
        if (furia$runtimeFailed) {
            return;
        }
        try {
            if (!WorldMemory.dfuEnabled()) {
                return;
            }
            try {
                // Setting a return value on this cancellable callback also cancels the rest of
                // buildOptimized.
                result.setReturnValue(this.buildUnoptimized());
            } catch (final RuntimeException | LinkageError exception) {
                // Fall back to the optimized build if the unoptimized one fails.
            }
        } catch (final RuntimeException | LinkageError exception) {
            furia$runtimeFailed = true;
            PortGuard.runtimeFailure(
                "com.alrotro.furiamemory.fabricport.worldmixins.LazyDataFixerMixin",
                exception
            );
        }
    }
}
