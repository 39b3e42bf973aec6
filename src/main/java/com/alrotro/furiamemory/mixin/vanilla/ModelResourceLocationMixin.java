/*
 * Runs after the ModelResourceLocation constructor that takes a ResourceLocation and a variant
 * string. It copies the source's namespace and path references into this object and passes the
 * variant through ClientMemoryOptimizations.deduplicateVariant. Any runtime or linkage failure
 * trips the MODEL_RESOURCE_LOCATION failsafe, after which the hook returns at once for every later
 * instance.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.client.ClientMemoryOptimizations;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelResourceLocation.class)
public abstract class ModelResourceLocationMixin {
    @Shadow
    @Final
    @Mutable
    private String f_119435_;

    @Inject(method = "<init>(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/String;)V", at = @At("TAIL"), require = 0)
    private void furia$reuseLocationStrings(ResourceLocation source, String variantInput, CallbackInfo ci) {
        if (FuriaFailsafe.isTripped(CompatPolicy.Feature.MODEL_RESOURCE_LOCATION)) {
            return;
        }
        try {
            // The cast works because ModelResourceLocation extends ResourceLocation, which
            // ResourceLocationAccessMixin targets. The setters overwrite the strings stored by the
            // superclass constructor with those returned by the source, so this object holds the
            // same String instances as the source.
            ResourceLocationAccessMixin access = (ResourceLocationAccessMixin) this;
            access.furia$setNamespace(source.m_135827_());
            access.furia$setPath(source.m_135815_());
            this.f_119435_ = ClientMemoryOptimizations.deduplicateVariant(this.f_119435_);
            ClientMemoryOptimizations.markModelResourceLocationApplied();
        } catch (RuntimeException | LinkageError failure) {
            FuriaFailsafe.trip(CompatPolicy.Feature.MODEL_RESOURCE_LOCATION, failure);
        }
    }
}
