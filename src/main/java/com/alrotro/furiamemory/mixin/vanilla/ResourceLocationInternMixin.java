/*
 * After the ResourceLocation constructor taking two strings and a Dummy returns, both String
 * fields are replaced by the copies from FuriaDedup.internResourceString. The shadowed fields
 * carry @Mutable so these final fields can be reassigned. The hook is skipped when the
 * RESOURCE_LOCATION failsafe is tripped. MixinAudit is marked before resourceLocationDedup is
 * read, and any runtime or linkage error trips the failsafe.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.FuriaDedup;
import com.alrotro.furiamemory.optimization.MixinAudit;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ResourceLocation.class)
public abstract class ResourceLocationInternMixin {

    @Shadow
    @Final
    @Mutable
    private String f_135804_;

    @Shadow
    @Final
    @Mutable
    private String f_135805_;

    @Inject(method = "<init>(Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/resources/ResourceLocation$Dummy;)V",
        at = @At("RETURN"),
        require = 0
    )
    private void furia$internFields(CallbackInfo ci) {
        if (FuriaFailsafe.isTripped(CompatPolicy.Feature.RESOURCE_LOCATION)) return;
        try {
            MixinAudit.markResourceLocation();
            if (!FuriaConfig.resourceLocationDedup) return;

            if (this.f_135804_ != null) {
                this.f_135804_ = FuriaDedup.internResourceString(this.f_135804_);
            }
            // f_135804_ is interned first, so noteNamespace receives its canonical value. The
            // boolean is true only when interning returned the same f_135805_ instance.
            if (this.f_135805_ != null) {
                String internedPath = FuriaDedup.internResourceString(this.f_135805_);
                FuriaDedup.noteNamespace(this.f_135804_, internedPath == this.f_135805_);
                this.f_135805_ = internedPath;
            }
        } catch (RuntimeException | LinkageError error) {
            FuriaFailsafe.trip(CompatPolicy.Feature.RESOURCE_LOCATION, error);
        }
    }
}
