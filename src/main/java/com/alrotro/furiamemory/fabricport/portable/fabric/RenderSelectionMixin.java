/*
 * Declares a mixin on class_1097 with no members or injections.
 */
package com.alrotro.furiamemory.fabricport.portable.fabric;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.class_1097", remap = false)
public abstract class RenderSelectionMixin {
}
