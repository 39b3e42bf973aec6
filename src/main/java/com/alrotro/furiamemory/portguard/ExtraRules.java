/*
 * Maps a mixin's simple name to the mod ids it steps aside for and reports the first one that is
 * loaded.
 */
package com.alrotro.furiamemory.portguard;

import java.util.function.Predicate;

public final class ExtraRules {
    private ExtraRules() {}

    /* Returns the first loaded mod that the given mixin conservatively yields to. */
    public static String conflict(String mixin, Predicate<String> loaded) {
        // Within each list the order decides which loaded id is reported.
        String[] owners = switch (mixin) {
            case "CompactStateNeighborsMixin", "ImmutableStatePropertiesMixin" -> new String[] {"canary"};
            case "UniformLightCopyMixin" -> new String[] {"scalablelux", "modernfix"};
            case "SmallChunkOffsetsMixin", "SmallChunkMapsMixin" -> new String[] {"modernfix", "ferritecore", "canary"};
            case "AdaptiveInventoryMixin" -> new String[] {"modernfix", "ferritecore", "lithium", "radium", "canary"};
            case "BlockModelListsMixin", "ItemOverrideListsMixin", "WeightedVariantMixin",
                 "MultipartListsMixin", "BakedModelListsMixin" -> new String[] {
                 "sodium", "embeddium", "rubidium", "vulkanmod", "optifine", "canvas", "iris", "oculus"};
            // Unknown mixin names yield null, meaning no conflict.
            default -> null;
        };
        if (owners != null) for (String id : owners) if (loaded.test(id)) return "Conservative overlap: " + id;
        return null;
    }
}
