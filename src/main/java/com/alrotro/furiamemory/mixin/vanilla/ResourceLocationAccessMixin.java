/*
 * Generated setters for ResourceLocation's final namespace and path fields; @Mutable lets
 * ModelResourceLocationMixin assign them after construction.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ResourceLocation.class)
public interface ResourceLocationAccessMixin {
    @Accessor("namespace")
    @Mutable
    void furia$setNamespace(String namespace);

    @Accessor("path")
    @Mutable
    void furia$setPath(String path);
}
