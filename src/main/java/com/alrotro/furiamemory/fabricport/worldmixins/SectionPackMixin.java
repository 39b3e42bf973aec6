/*
 * Mixin on class_2841 that adds no fields, methods or injections.
 */
package com.alrotro.furiamemory.fabricport.worldmixins;

import net.minecraft.class_2841;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = class_2841.class, remap = false)
public abstract class SectionPackMixin {
}
