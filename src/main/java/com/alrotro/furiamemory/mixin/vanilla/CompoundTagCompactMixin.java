/*
 * Runs after the CompoundTag map constructor. Unless this feature's failsafe has tripped, it
 * records the construction for auditing. Then, with the config flag on, it swaps the stored map
 * for a compacted copy, but only when the constructor kept the caller's map itself.
 */
package com.alrotro.furiamemory.mixin.vanilla;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.compat.CompatPolicy;
import com.alrotro.furiamemory.compat.FuriaFailsafe;
import com.alrotro.furiamemory.optimization.CompactTagMap;
import com.alrotro.furiamemory.optimization.MixinAudit;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps a CompoundTag's backing map for a compact copy when the tag is
 * constructed directly around an existing map. Any failure trips the
 * failsafe and disables the feature.
 */
@Mixin(CompoundTag.class)
public abstract class CompoundTagCompactMixin {
	@Shadow @Final @Mutable
	private Map<String, Tag> tags;

	/**
	 * At RETURN the constructor has already stored its map. require = 0 lets the mixin apply even
	 * when this constructor is not found.
	 */
	@Inject(method = "<init>(Ljava/util/Map;)V", at = @At("RETURN"), require = 0)
	private void furia$compactMap(Map<String, Tag> source, CallbackInfo ci) {
		if (FuriaFailsafe.isTripped(CompatPolicy.Feature.COMPOUND_COMPACT)) {
			return;
		}

		try {
			MixinAudit.markCompoundTag();

			// The identity test replaces only a map the tag adopted as-is. A null source, or a map
			// the tag copied, is left alone.
			if (FuriaConfig.compoundTagCompact && source != null && source == this.tags) {
				this.tags = CompactTagMap.compact(source);
			}
		} catch (RuntimeException | LinkageError exception) {
			FuriaFailsafe.trip(CompatPolicy.Feature.COMPOUND_COMPACT, exception);
		}
	}
}
