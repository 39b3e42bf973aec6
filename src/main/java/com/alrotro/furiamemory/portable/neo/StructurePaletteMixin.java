/*
 * After each StructureTemplate.Palette constructor that takes a List finishes, passes the
 * palette's blocks list to PortableCore.trim with the argument 5. A failure is reported to
 * PortGuard and sets a shared static flag, so every later palette skips the hook.
 */
package com.alrotro.furiamemory.portable.neo;

import com.alrotro.furiamemory.optimization.PortableCore;
import com.alrotro.furiamemory.portguard.PortGuard;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate$Palette", remap = false)
public abstract class StructurePaletteMixin {
    @Shadow(remap = false) @Final private List blocks;
    @Unique private static volatile boolean furia$runtimeFailed;

    /**
     * Only the single-List constructor is targeted. At RETURN, blocks is already assigned, and
     * with require = 0 a missing signature is tolerated.
     */
    @Inject(method = "<init>(Ljava/util/List;)V", at = @At("RETURN"), require = 0, remap = false)
    private void furia$trim(CallbackInfo callback) {
        if (furia$runtimeFailed) return;
        try {
            PortableCore.trim(5, this.blocks);
        } catch (RuntimeException | LinkageError t) {
            furia$runtimeFailed = true;
            // Once set, the flag stays set, so palettes built later keep their lists as
            // constructed.
            PortGuard.runtimeFailure("com.alrotro.furiamemory.portable.neo.StructurePaletteMixin", t);
        }
    }
}
