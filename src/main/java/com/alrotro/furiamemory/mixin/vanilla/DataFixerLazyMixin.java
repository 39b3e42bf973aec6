/*
 * At the start of DataFixerBuilder.buildOptimized, returns buildUnoptimized() and cancels the rest
 * of that method. The shortcut is skipped when ModCompat.hasModernFix() reports true or when the
 * furia.disableLazyDataFixer system property is true.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.optimization.ModCompat;
import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.DataFixerBuilder;

import java.util.Set;
import java.util.concurrent.Executor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DataFixerBuilder.class, remap = false)
public abstract class DataFixerLazyMixin {
    @Shadow
    public abstract DataFixer buildUnoptimized();

    @Inject(
        method = "buildOptimized(Ljava/util/Set;Ljava/util/concurrent/Executor;)Lcom/mojang/datafixers/DataFixer;",
        at = @At(value = "HEAD"),
        cancellable = true,
        require = 0
    )
    private void furia$skipOptimization(Set<DSL.TypeReference> set, Executor executor, CallbackInfoReturnable<DataFixer> returnable) {
        // If these checks or buildUnoptimized throw, the failure is swallowed and no return value
        // is set, so the normal optimized build goes ahead.
        try {
            if (ModCompat.hasModernFix()) return;
            // Boolean.getBoolean reads a JVM system property, so -Dfuria.disableLazyDataFixer=true
            // turns the shortcut off; an absent property counts as false.
            if (Boolean.getBoolean("furia.disableLazyDataFixer")) return;
            returnable.setReturnValue(buildUnoptimized());
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
